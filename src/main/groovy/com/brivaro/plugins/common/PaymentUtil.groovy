/*
 * Turns a Double into its absolute value in hundredths with no point, rounded to two places: -12.5
 * formats as "12.50" and returns "1250".
 */
package com.brivaro.plugins.common

import groovy.util.logging.Slf4j
import java.text.DecimalFormat

@Slf4j
public class PaymentUtil {

    public static String fromDoubleWithoutDecimal(Double amount) {
        def twoDecimalPlaces = new DecimalFormat('#.00')

        def stringAmount = twoDecimalPlaces.format(amount).replace('-', '')

        // Under a locale whose decimal separator is not a point, there is one part and null is
        // returned.
        if (stringAmount.split('\\.').size() == 2) {
            def left = stringAmount.split('\\.')[0]
            def right = stringAmount.split('\\.')[1]

            return "$left$right"
        } else {
            log.error("Unresolvable amount $amount")
            return null
        }
    }

}
