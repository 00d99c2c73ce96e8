/*
 * Connects the point of sale to the Teya card-payment API through OAuth and REST calls for
 * sign-in, store and terminal lookup, sales, cancellation, status polling and refunds. Device
 * sign-in needs a fixed order of calls. `getMerchantSignInUrl` stores a device code, and
 * `setToken` then uses that code to get the access and refresh tokens. Both tokens are saved
 * through `PropertiesUtil`. Most requests read the saved `teya.token` property. The status and
 * refund calls first refresh the token through `getNewToken`, which keeps the latest refresh token
 * in memory and saves it too.
 */
package com.brivaro.plugins.payment.teya

import com.google.gson.Gson
import com.mashape.unirest.http.HttpResponse
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.common.PaymentUtil
import com.brivaro.plugins.common.PropertiesUtil

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Slf4j
@Service
class TeyaService {
    @Value('${teya.payment-url:https://api.cloud.saltpay.co/pos-link/v1}')
    String teyaPaymentUrl
    @Value('${payment.teya-auth-url:https://identity.cloud.saltpay.co/oauth/v2}')
    String teyaAuthUrl
    /**
     * Written only by `setToken`. Other requests read the token from the saved properties, not
     * from this field.
     */
    String token
    @Value('${teya.refresh-token:#{null}}')
    String refreshToken
    /**
     * Holds the newest refresh token between refreshes. It starts empty and is seeded from
     * `refreshToken` on the first refresh.
     */
    String newRefreshToken
    @Value('${teya.store-id:#{null}}')
    String storeId
    @Value('${teya.terminal-id:#{null}}')
    String terminalId
    @Value('${teya.client-id:YOUR_CLIENT_ID}')
    String clientId
    @Value('${teya.client-secret:YOUR_CLIENT_SECRET}')
    String clientSecret
    String grantType = "urn:ietf:params:oauth:grant-type:device_code"
    @Value('${payment.currency:GBP}')
    String currency
    def slurper = new JsonSlurper()
    /**
     * Set by `getMerchantSignInUrl`. `setToken` sends it, so it stays null until a sign-in URL has
     * been fetched.
     */
    String deviceCode

    /**
     * Polls the token endpoint with the device code until it gets a 200. It waits 3 seconds after
     * each other status, so it blocks the caller until the merchant approves the sign-in. It then
     * saves the access and refresh tokens and returns the access token.
     */
    String setToken(){
        def retrievedToken = Boolean.FALSE
        HttpResponse tokenResponse = null
        // Poll until the merchant has authorized the device code
        while (!retrievedToken) {
            tokenResponse = Unirest.post(teyaAuthUrl + "/oauth-token")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .body("grant_type=${grantType}&device_code=${deviceCode}&client_id=${clientId}&client_secret=${clientSecret}")
                    .asString()
            if (!tokenResponse || tokenResponse.getStatus() != 200) {
                Thread.sleep(3000)
                log.info("waiting for merchant to authorize brivaRo with Teya")
            }
            if (tokenResponse.getStatus() == 200) {
                retrievedToken = Boolean.TRUE
                token = slurper.parseText(tokenResponse.body).access_token
                // The body is parsed a second time for the refresh token. Both tokens must be
                // present, or `setProperty` below fails on a null value.
                refreshToken = slurper.parseText(tokenResponse.body).refresh_token as String
            }
        }
        def properties = new Properties()
        properties.setProperty("teya.token", this.token)
        properties.setProperty("teya.refresh-token", this.refreshToken)
        PropertiesUtil.saveProperties(properties)
        return this.token
    }

    /**
     * Exchanges the current refresh token for a new access token. The provider may also send a new
     * refresh token, which then replaces `newRefreshToken` for the next call. The access token, when
     * one comes, and the refresh token are saved, so the other requests see the fresh access token.
     */
    private String getNewToken(){
        log.info("Requesting new Teya token")
        if (!newRefreshToken) {
            newRefreshToken = refreshToken
        }
        def response = Unirest.post(teyaAuthUrl + "/oauth-token")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .basicAuth(clientId, clientSecret)
                .body("refresh_token=${newRefreshToken}&grant_type=refresh_token")
                .asString()
        String newToken = slurper.parseText(response.body).access_token
        // A reply without a new refresh token keeps the one that was sent.
        newRefreshToken = slurper.parseText(response.body).refresh_token as String ?: newRefreshToken
        def properties = new Properties()
        if (newToken) {
            properties.setProperty("teya.token", newToken)
        }
        properties.setProperty("teya.refresh-token", newRefreshToken)
        PropertiesUtil.saveProperties(properties)
        return newToken
    }

    /**
     * Starts the device sign-in. It returns the URL the merchant opens to approve access, or null
     * on a non-200 status or when the device code or URL is missing.
     */
    String getMerchantSignInUrl(){
        log.info("Getting Merchant Sign in URL")
        HttpResponse response = Unirest.post(teyaAuthUrl + "/device")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .body("client_id=${clientId}&client_secret=${clientSecret}")
                .asString()
        if(response.status != 200){
            return null
        }
        // The device code is kept on the instance so the `setToken` polling loop can send it.
        this.deviceCode = slurper.parseText(response?.body)?.device_code as String
        def url = slurper.parseText(response.body).verification_uri_complete as String
        if (!this.deviceCode || !url) {
            return null
        }
        return url
    }

    /**
     * Any exception from the request is only logged. `response` then stays null, and Gson returns
     * null for null input, so the caller gets null instead of an exception.
     */
    Stores getStores() {
        log.info("Teya: Get stores")
        HttpResponse response = null
        try {
            response = Unirest.get(teyaPaymentUrl + "/stores")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer ${PropertiesUtil.getPropertyValue("teya.token")}")
                    .asString()
        } catch (Exception e) {
            log.error(e.message)
        }
        new Gson().fromJson(response?.body, Stores)
    }

    /**
     * Uses the saved access token without refreshing it. Network or parse errors reach the caller.
     */
    Terminals getTerminals(String storeId) {
        log.info("Teya: Get terminals")
        def terminalsResponse = Unirest.get("${teyaPaymentUrl}/stores/${storeId}/terminals")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer ${PropertiesUtil.getPropertyValue("teya.token")}")
                .asString()
        new Gson().fromJson(terminalsResponse.body, Terminals)
    }

    /**
     * Sends a SALE request for `AppContext.paymentAmount` to the configured store and terminal. It
     * returns the provider's payment request id, or null when the converted amount is falsy.
     */
    String initPayment() {
        log.info("Make payment request to ${teyaPaymentUrl}")
        def amountWithoutDecimal = PaymentUtil.fromDoubleWithoutDecimal(AppContext.paymentAmount)
        if(!amountWithoutDecimal){
            return null
        }
        // The JSON is built by string interpolation, so `storeId`, `terminalId` and `currency` go
        // in as they are. If they were never configured, the JSON gets the text "null" in quotes.
        def request = """
                {
                  "store_id": "${storeId}",
                  "terminal_id": "${terminalId}",
                  "requested_amount": {
                    "amount": ${amountWithoutDecimal},
                    "currency": "${currency}"
                  },
                  "transaction_type": "SALE",
                  "source_reference_id": "brivaro-opos",
                  "epos_instance_id": "brivaro-opos"
                }
                """

        def response = Unirest.post(teyaPaymentUrl + "/payment-requests")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer ${PropertiesUtil.getPropertyValue('teya.token')}")
                .body(request)
                .asString()
        return slurper.parseText(response.body).payment_request_id
    }

    /**
     * Gets a new token before each status read, so repeated polling also rotates the refresh token
     * each time.
     */
    TeyaPaymentResult getTeyaPaymentResult(String paymentRequestId) {
        def newToken = getNewToken()
        def response = Unirest.get(teyaPaymentUrl + "/payment-requests/" + paymentRequestId)
                .header("Authorization", "Bearer ${newToken}")
                .asString()
        new Gson().fromJson(response.body, TeyaPaymentResult)
    }

    /**
     * Asks the provider to move the request to CANCELLING and returns the status it reports. If
     * the call or the parsing throws, the error is logged and the method returns null.
     */
    String cancelPayment(String paymentRequestId) {
        log.info("Cancel payment request: ${paymentRequestId}")
        try {
            def response = Unirest.patch(teyaPaymentUrl + "/payment-requests/" + paymentRequestId)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer ${PropertiesUtil.getPropertyValue('teya.token')}")
                    .body("""{\n\t"status": "CANCELLING"\n}""")
                    .asString()
            log.info(response.body)
            return slurper.parseText(response.body).status
        } catch (Exception e){
            log.error("Unable to cancel payment: ${e.message}")
        }
    }

    /**
     * Refunds `AppContext.paymentAmount` against the gateway payment id stored in `AppContext`. It
     * returns the parsed result, or null if anything throws.
     */
    TeyaPaymentResult getTeyaRefundPaymentResult(){
        def newToken = getNewToken()
        try {
            log.info("refund: amount=${AppContext.paymentAmount} ref=${AppContext.teyaGatewayPaymentId}")
            def amountWithoutDecimal = PaymentUtil.fromDoubleWithoutDecimal(AppContext.paymentAmount)
            // `Math.abs` makes the amount positive, so a negative refund total such as -1250 is
            // sent as 1250.
            def request = """
        {
          "amount": ${Math.abs(Integer.valueOf(amountWithoutDecimal))},
          "gateway_payment_id": "${AppContext.teyaGatewayPaymentId}"
        }
        """

            def response = Unirest.post(teyaPaymentUrl + "/refunds")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer ${newToken}")
                    .body(request)
                    .asString()
            log.info(response.body)
            return new Gson().fromJson(response.body, TeyaPaymentResult)
        } catch (Exception e){
            log.error("Error processing refund: ${e.message}")
            return null
        }
    }

}
