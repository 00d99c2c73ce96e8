/*
 * Holds a Teya payment result: its status plus the gateway, payment-request and source-reference
 * ids, with Gson mapping the snake_case keys.
 */
package com.brivaro.plugins.payment.teya

import com.google.gson.annotations.SerializedName

class TeyaPaymentResult {
    String status
    @SerializedName("gateway_payment_id")
    String gatewayPaymentId
    @SerializedName("payment_request_id")
    String paymentRequestId
    @SerializedName("source_reference_id")
    String referenceId
}
