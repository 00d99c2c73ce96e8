/*
 * Edits the PaymentSense gateway settings. Spring injects the current URL, device id and security
 * key from configuration. initialize copies them into the text fields. save writes the field
 * values back through PropertiesUtil, and home returns to the dashboard.
 */
package com.brivaro.plugins.controller

import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.screens.Screens

import groovy.util.logging.Slf4j
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class PaymentSenseConfigController implements Initializable, Controller{

    @FXML
    Button save

    @FXML
    TextField URL

    @FXML
    TextField deviceId

    @FXML
    TextField securityKey

    @FXML
    Label message

    /**
     * The #{null} default makes the field null when the property is absent, instead of failing
     * injection. The two fields below follow the same rule.
     */
    @Value('${payment.URL:#{null}}')
    String paymentUrl

    @Value('${payment.device-id:#{null}}')
    String paymentDeviceId

    @Value('${payment.security-key:#{null}}')
    String paymentSecurityKey

    @Autowired
    ScreensController controller

    @Override
    void initialize(URL location, ResourceBundle resources) {
        // Clears any earlier status message, then shows the configured values. A missing property
        // leaves its field holding null.
        message.setText('')
        URL.setText(paymentUrl)
        deviceId.setText(paymentDeviceId)
        securityKey.setText(paymentSecurityKey)
    }

    @FXML
    void save() {
        def properties = new Properties()
        properties.setProperty 'payment.URL', URL.getText()
        properties.setProperty 'payment.device-id', deviceId.getText()
        properties.setProperty 'payment.security-key', securityKey.getText()
        // The gateway is always recorded as PaymentSense, whatever was typed into the fields.
        properties.setProperty 'payment.gateway', 'PaymentSense'
        // All four keys are saved together in one Properties object.
        PropertiesUtil.saveProperties properties
        message.setText('Settings saved!')
    }

    @FXML
    void home() {
        // Clears the message so a stale 'Settings saved!' is not left on the form.
        message.setText('')
        controller.setScreen Screens.Dashboard.name()
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        controller = screenParent
    }

}
