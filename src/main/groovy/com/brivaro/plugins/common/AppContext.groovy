/*
 * Holds process-wide static fields that any code can read or reassign, so each value stays as last
 * written until overwritten, and unset fields, including the Boolean and Double ones, read as
 * null.
 */
package com.brivaro.plugins.common

import com.brivaro.plugins.payment.paymentsense.PaymentResult
import com.brivaro.plugins.payment.teya.TeyaPaymentResult
import com.brivaro.plugins.order.Order
import com.brivaro.plugins.subscriber.Subscriber
import com.brivaro.pos.forms.JRootApp

// public class to share common variables / objects between classes
class AppContext {

    /**
     * Typed as Object, so readers must cast to use it as a String.
     */
    final static Object BRAND_NAME = "Plugin Manager"
    static String initScreen
    static String requestScreen
    static Subscriber subscriber
    static Boolean isProcessing
    static Double paymentAmount
    static String P_S_PDQ_STATUS
    static PaymentResult paymentResult
    static String teyaGatewayPaymentId
    static TeyaPaymentResult teyaPaymentResult
    static JRootApp jRootApp
    static Order order

}
