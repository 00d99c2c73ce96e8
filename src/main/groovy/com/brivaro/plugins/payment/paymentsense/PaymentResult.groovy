/*
 * Record of a payment outcome, where notifications is a list and every other field is a string.
 */
package com.brivaro.plugins.payment.paymentsense

class PaymentResult {
    List<String> notifications
    String authCode
    String cardSchemeName
    String transactionResult
    String paymentMethod
    String transactionId
}
