/*
 * Runs a PaymentSense end-of-day report as soon as the JavaFX view loads, and shows the outcome in
 * a label. initialize calls runEndOfDay, which sends a report request and returns the raw response
 * body, or null on an error status or when the call throws. On success the window is closed
 * through ScreenUtil; otherwise the error text stays on screen.
 */
package com.brivaro.plugins.payment.paymentsense

import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.ScreenUtil

import groovy.util.logging.Slf4j

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class PaymentSenseEODController implements Initializable, Controller {

    @Value('${payment.security-key:#{null}}')
    String securityKey

    @Value('${payment.device-id:#{null}}')
    String deviceId

    @Value('${payment.URL:#{null}}')
    String endpoint

    @Autowired
    ScreensController controller

    @Autowired
    ScreenUtil screenUtil

    @Override
    void setScreenParent(ScreensController screenParent) {
        this.controller = screenParent
    }

    @FXML
    Label label

    @Override
    void initialize(URL url, ResourceBundle resourceBundle) {
        // Groovy truth sends both a null and an empty body to the error branch.
        def eod = runEndOfDay()
        if (eod) {
            log.info "PaymentSense EOD completed successfully ${eod}"
            label.setText('PaymentSense EOD completed successfully')
            screenUtil.closeWindow(2)
        } else {
            log.info "Error running PaymentSense EOD: ${eod}"
            label.setText('Error running end of day please see logs')
        }
    }

    private String runEndOfDay() {
        try {
            // Example: endpoint E and device id 42 give E/retail/terminals/42/reports.
            def url = "${endpoint}/retail/terminals/${deviceId}/reports"
            log.info("Run PaymentSense EOD: ${url}")
            // The security key is the password under a fixed user name, and asString blocks until
            // the reply arrives, so view loading waits on the network.
            def response = Unirest.post(url)
                    .basicAuth('PaymentSense', securityKey)
                    .body('{"reportType": "END_OF_DAY"}')
                    .asString()
            // An error status gives null, whatever its body says.
            return response.status < 300 ? response.getBody() : null
        } catch (Exception e) {
            // Any failure, such as a network error, becomes null, which initialize reports as an
            // error.
            log.info("Error running PaymentSense EOD: ${e.message}")
            return null
        }
    }
}
