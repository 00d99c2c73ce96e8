/*
 * Runs a card payment screen against a Teya terminal through TeyaService, starting a sale when the
 * shared AppContext amount is positive and a refund otherwise. Service calls run on background
 * JavaFX Tasks, and the on-screen label is bound to each task's message so progress text reaches
 * the UI thread. A sale creates a payment request, then polls its status once a second until it is
 * SUCCESSFUL, CANCELLED, FAILED or DECLINED. The result is stored in AppContext, and shared payment
 * state is cleared when a sale ends. The request id from the sale is the one a cancel uses.
 */
package com.brivaro.plugins.payment.teya

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.payment.TransactionLogger
import com.brivaro.plugins.payment.paymentsense.TransactionResponse
import com.brivaro.plugins.screens.ScreenUtil

import groovy.util.logging.Slf4j

import java.net.URL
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

@Slf4j
@Component
class TeyaController implements Initializable, Controller {

    /**
     * Read from the Spring property `name`; it is null when that property is absent, and it is
     * passed to the transaction logger as the subscriber.
     */
    @Value('${name:#{null}}')
    String subscriber

    def NOT_LOGGED_IN = "Not logged in! Click here"
    def NOT_CONFIGURED = "Terminal not configured! Click here"
    def signatureEvent = "SIGNATURE_VERIFICATION"
    def timedOutEvent = "TIMED_OUT"
    private TransactionResponse transactionResponse

    @Autowired
    ScreensController controller
    @Autowired
    ScreenUtil screenUtil
    @Autowired
    URLContext urlContext

    @Autowired
    TeyaService teyaService

    @FXML
    Label label
    @FXML
    Label hintLabel
    @FXML
    Label questionLabel
    @FXML
    Button questionYes
    @FXML
    Button questionNo
    @FXML
    Button cancelPayment

    /**
     * Set on the sale's background thread once initPayment returns and read by onCancelPayment, so
     * it stays null until that call completes.
     */
    volatile String paymentRequestId

    @Override
    void initialize(URL url, ResourceBundle resourceBundle) {
        log.debug "card processing: $AppContext.isProcessing"
        // Only a positive amount starts a sale; zero or a negative amount takes the refund path.
        if(AppContext.paymentAmount > 0) {
            sale()
        } else {
            refund()
        }
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        controller = screenParent
    }

    void refund() {
        // Fetches the refund result once, with no polling, and leaves the AppContext payment
        // fields as they are.
        def refundTask = new Task<String>() {
            @Override
            protected String call() throws Exception {
                log.info "Processing Refund"
                def teyaPaymentResult = teyaService.getTeyaRefundPaymentResult()
                updateMessage("Payment Status: ${teyaPaymentResult.status}".toString())
                AppContext.teyaPaymentResult = teyaPaymentResult
                return null
            }
        }
        new Thread(refundTask).start()
        // Binding to messageProperty lets updateMessage calls made on the worker thread show in
        // the label.
        label.textProperty().bind(refundTask.messageProperty())
    }

    void onCancelPayment() {
        def cancelTask = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // Uses the request id captured by sale(), waiting for it while the sale's request is
                // still being created.
                while (!paymentRequestId && AppContext.isProcessing) {
                    Thread.sleep(100)
                }
                def status = teyaService.cancelPayment(paymentRequestId)
                updateMessage("Payment Status: $status".toString())
                screenUtil.closeWindow(2)
                return null
            }
        }
        new Thread(cancelTask).start()
        label.textProperty().bind(cancelTask.messageProperty())
    }

    void onQuestionYes(MouseEvent mouseEvent) {
    }

    void onQuestionNo(MouseEvent mouseEvent) {
    }

    private void sale() {
        paymentRequestId = null
        try {
            Task payment = new Task<String>() {
                @Override
                protected String call() throws Exception {
                    try {
                        // The "#.00" pattern always shows two decimals, so 12.5 appears as "12.50"
                        // and 0.5 as ".50".
                        updateMessage("Processing Sale for: " + new DecimalFormat("#.00").format(AppContext.paymentAmount))
                        paymentRequestId = teyaService.initPayment()
                        def teyaPaymentResult = teyaService.getTeyaPaymentResult(paymentRequestId)
                        // poll the terminal until the payment succeeds, is cancelled or fails
                        while(teyaPaymentResult.status != "SUCCESSFUL") {
                            updateMessage(teyaPaymentResult.status)
                            log.debug "++ teya: Waiting for payment to complete: ${teyaPaymentResult.status}"
                            Thread.sleep(1000)
                            teyaPaymentResult = teyaService.getTeyaPaymentResult(paymentRequestId)
                            if(teyaPaymentResult.status == "CANCELLED") {
                                updateMessage("Payment has be cancelled")
                                break
                            }
                            if(teyaPaymentResult.status in ["FAILED", "DECLINED"]) {
                                updateMessage("Payment ${teyaPaymentResult.status}".toString())
                                break
                            }
                        }
                        // Reached after a cancel or failure break, so the result is still published
                        // to AppContext and the state is cleared without closing the window.
                        if(teyaPaymentResult.status != "SUCCESSFUL") {
                            log.info "++ teya: Payment not completed: ${teyaPaymentResult.status}"
                            AppContext.teyaPaymentResult = teyaPaymentResult
                            resetTransaction()
                            return null
                        }
                        log.info "++ teya: Payment successful"
                        // The result is stored before the window closes and before the sale is
                        // logged.
                        AppContext.teyaPaymentResult = teyaPaymentResult
                        screenUtil.closeWindow(0L)
                        logTransaction("teya", AppContext.paymentAmount)
                        updateMessage("Payment Completed Successfully")
                        resetTransaction()
                        return null
                    } catch(Exception e) {
                        log.error("Error making payment request ${e.message}", e)
                        updateMessage("Payment failed")
                        resetTransaction()
                        return null
                    }
                }
            }
            label.textProperty().bind(payment.messageProperty())
            new Thread(payment).start()
        } catch(Exception e) {
            log.error e.getMessage()
            resetTransaction()
        }
    }

    private void logTransaction(String provider, Double amount) {
        def logger = new TransactionLogger()
        // Reports the sale to the admin server's creditcardsale path with the provider, the amount
        // and the subscriber.
        logger.initialise("${urlContext.adminUrl}/creditcardsale", provider, amount, subscriber)
        logger.start()
    }

    /**
     * Runs at the end of every sale outcome, on the worker thread, clearing the shared fields so
     * the next payment starts without a stale amount or gateway id.
     */
    private void resetTransaction() {
        AppContext.isProcessing = false
        AppContext.paymentAmount = null
        AppContext.initScreen = null
        AppContext.teyaGatewayPaymentId = null
    }

    void showQuestions(Boolean show) {

    }

    void setQuestion(String event) {
    }
}
