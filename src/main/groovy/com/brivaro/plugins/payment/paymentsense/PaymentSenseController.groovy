/*
 * Drives a card payment on a remote terminal over HTTP and shows its progress in a JavaFX window.
 * When the window's FXML loads, initialize reads the shared payment amount, picks sale or refund
 * by its sign, and starts a background task. That task posts the transaction, then polls the
 * returned location once a second until the terminal reports it finished. The result is published
 * to shared AppContext fields; a successful one closes the window and records the sale at the
 * admin URL. Each path through the task ends by clearing the shared payment state, and the cancel
 * button deletes the pending request by its id.
 */
package com.brivaro.plugins.payment.paymentsense

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.common.PaymentUtil
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.payment.TransactionLogger
import com.brivaro.plugins.screens.ScreenUtil

import java.text.DecimalFormat

import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

import groovy.util.logging.Slf4j

@Slf4j
@Component
class PaymentSenseController implements Initializable, Controller {
    def NOT_LOGGED_IN = "Not logged in! Click here"
    def NOT_CONFIGURED = "Terminal not configured! Click here"
    def signatureEvent = "SIGNATURE_VERIFICATION"
    def timedOutEvent = "TIMED_OUT"
    private static final def PAYMENT_SENSE = "PaymentSense"

    private TransactionResponse transactionResponse

    /**
     * Spring fills these from configuration; the `#{null}` default leaves an unset key as null
     * instead of failing at startup, while currency falls back to GBP.
     */
    @Value('${payment.security-key:#{null}}')
    String securityKey

    @Value('${payment.device-id:#{null}}')
    String deviceId

    @Value('${payment.URL:#{null}}')
    String endpoint

    @Value('${payment.currency:GBP}')
    String currency

    @Value('${name:#{null}}')
    String subscriber

    @Autowired
    ScreensController controller

    @Autowired
    ScreenUtil screenUtil

    @Autowired
    URLContext urlContext

    @FXML Label label
    @FXML Label hintLabel
    @FXML Label questionLabel
    @FXML Button questionYes
    @FXML Button questionNo
    @FXML Button cancelPayment

    @Override
    void initialize(URL url, ResourceBundle resourceBundle) {
        log.debug("card processing: ${AppContext.isProcessing}")

        // If the string PaymentUtil builds from the shared amount is null or empty, Groovy treats
        // it as false and no transaction starts.
        def amount = PaymentUtil.fromDoubleWithoutDecimal(AppContext.paymentAmount)

        if (amount) {
            // A positive amount is sent as a sale; zero or negative goes as a refund, with the
            // amount string passed on unchanged.
            if (AppContext.paymentAmount > 0) {
                transaction("SALE", amount)
            } else {
                transaction("REFUND", amount)
            }
        }
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        this.controller = screenParent
    }

    void onCancelPayment() {
        // The request id exists only after the background task has parsed the post response and
        // before resetTransaction clears it; without it, only the window closes.
        if (transactionResponse && transactionResponse.requestId) {
            def url = "${endpoint}/retail/terminals/${deviceId}/transactions/${transactionResponse.requestId}"

            log.info("Cancelling transaction: ${transactionResponse.requestId}")

            def response = Unirest.delete(url).basicAuth(PAYMENT_SENSE, securityKey).asString()

            log.info("Transaction cancelled response: ${response}")
        } else {
            log.info("No transaction ID closing processing window")
        }

        screenUtil.closeWindow(2)
    }

    void setQuestion(String event) {
    }

    void onQuestionYes(MouseEvent mouseEvent) {
    }

    void onQuestionNo(MouseEvent mouseEvent) {
    }

    void showQuestions(Boolean show) {
    }

    private void transaction(String type, String amount) {
        // The amount is inserted unquoted, so the JSON carries it as a number, while type and
        // currency are quoted strings.
        String transaction = """
                {
                    "transactionType": "${type}",
                    "amount": ${amount},
                    "currency": "${currency}"
                }
                """

        try {
            Task payment = new Task<String>() {
                @Override
                protected String call() throws Exception {
                    try {
                        // updateMessage feeds the task's messageProperty, which is bound to the
                        // label below; the "#.00" pattern shows 12.5 as "12.50".
                        this.updateMessage("Processing ${type == 'REFUND' ? 'Refund' : 'Sale'} for: ${currency} " + new DecimalFormat("#.00").format(AppContext.paymentAmount))

                        def url = "${this.endpoint}/retail/terminals/${this.deviceId}/transactions"

                        log.info("Make payment request to ${url}")

                        def response = Unirest.post(url).basicAuth(PAYMENT_SENSE, this.securityKey)
                                .header('Content-Type', 'application/json')
                                .body(transaction)
                                .asString()

                        // The parsed response holds the location URL and request id; keeping it on
                        // the controller lets onCancelPayment delete the request while the polling
                        // loop runs.
                        this.transactionResponse = new Gson().fromJson(response.body, TransactionResponse.class)

                        def paymentResult = getPaymentResult(this.transactionResponse)
                        // Published at once, as the first poll may already hold the finished result
                        AppContext.paymentResult = paymentResult

                        //update the payment status of the terminal when the payment terminal's state changes
                        while (!paymentResult.notifications.contains("TRANSACTION_FINISHED")) {
                            log.debug("++ PaymentSense: Waiting for payment to complete")
                            Thread.sleep(1000)
                            // A poll that fails keeps the last result, and the next one tries again
                            paymentResult = getPaymentResult(this.transactionResponse) ?: paymentResult
                            AppContext.P_S_PDQ_STATUS = paymentResult.notifications.first()
                            AppContext.paymentResult = paymentResult
                        }

                        //wait until the paymentResult has been updated
                        while (AppContext.paymentResult.transactionResult == timedOutEvent) {
                            log.info("++ PaymentSense: Did payment complete successfully?")
                            Thread.sleep(1000)
                        }

                        // Only a SUCCESSFUL result closes the window and logs the sale; any other
                        // result is just shown on the label.
                        if (AppContext.paymentResult.transactionResult == "SUCCESSFUL") {
                            log.info("++ PaymentSense: Payment successful")
                            screenUtil.closeWindow(0L)
                            logTransaction(AppContext.paymentAmount)
                        }

                        this.updateMessage(AppContext.paymentResult.transactionResult)

                        resetTransaction()
                    } catch (Exception e) {
                        log.error("Error making payment request ${e.message}", e)
                        this.updateMessage("Payment failed")
                        resetTransaction()
                    }
                    // The task's return value is unused; progress reaches the UI only through its
                    // message.
                    return null
                }
            }

            // Binding before the thread starts lets the first message reach the label.
            label.textProperty().bind(payment.messageProperty())
            new Thread(payment).start()
        } catch (Exception e) {
            log.error(e.getMessage())

            resetTransaction()
        }
    }

    private void logTransaction(Double amount) {
        def logger = new TransactionLogger()
        // Hands the amount and subscriber name, with the admin credit-card-sale URL, to a
        // TransactionLogger that is then started.
        logger.initialise("${urlContext.adminUrl}/creditcardsale", PAYMENT_SENSE, amount, subscriber)
        logger.start()
    }

    private PaymentResult getPaymentResult(TransactionResponse transactionResponse) {
        try {
            // location is the URL taken from the post response; any failure here, including a null
            // location, is logged and yields null.
            def response = Unirest.get(transactionResponse.location).basicAuth(PAYMENT_SENSE, this.securityKey)
                    .header('Content-Type', 'application/json')
                    .asString()

            return new Gson().fromJson(response.body, PaymentResult.class)
        } catch (Exception e) {
            log.error("There has been a problem getting the paymentResult ${e.message}")
            return null
        }
    }

    /**
     * Clears the shared flags so a later payment screen starts with no amount and no processing,
     * and drops the request id so cancel no longer sends a delete.
     */
    private void resetTransaction() {
        AppContext.isProcessing = false
        AppContext.paymentAmount = null
        AppContext.initScreen = null
        transactionResponse = null
    }
}
