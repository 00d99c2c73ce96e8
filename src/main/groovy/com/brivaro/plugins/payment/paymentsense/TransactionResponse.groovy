/*
 * Holds a PaymentSense transaction reply: a request id and a location string.
 */
package com.brivaro.plugins.payment.paymentsense

class TransactionResponse {
    String requestId
    String location
}
