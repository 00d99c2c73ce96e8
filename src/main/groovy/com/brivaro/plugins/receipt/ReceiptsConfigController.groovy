/*
 * Backs the receipts settings screen, where a checkbox turns digital receipts on or off.
 * initialize reads the till.digital-receipt value injected at startup. save writes the checkbox
 * state back through PropertiesUtil, and home returns to the dashboard.
 */
package com.brivaro.plugins.receipt

import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class ReceiptsConfigController implements Initializable, Controller {

    @FXML Button logOut
    @FXML Label message
    @FXML CheckBox checkBox

    /**
     * Falls back to null when the property is absent, which initialize treats as off.
     */
    @Value('${till.digital-receipt:#{null}}')
    def digitalReceipt

    @Autowired
    ScreensController controller

    @Autowired
    SecurityService securityService

    @Override
    void initialize(URL url, ResourceBundle rb) {

        log.info("init - receipts")

        message.setText("")

        // Only the exact string "true" checks the box; null, "false" or any other text leaves it
        // clear.
        if (digitalReceipt && digitalReceipt == "true") {
            checkBox.selected = true
        } else {
            checkBox.selected = false
        }
    }

    @FXML
    public void save() {

        def properties = new Properties()

        if(checkBox.selected) {
            properties.setProperty("till.digital-receipt", "true")
        } else {
            properties.setProperty("till.digital-receipt", "false")
        }

        // digitalReceipt is not updated here, so the new value only takes effect once the
        // application reads its properties again, hence the restart message.
        PropertiesUtil.saveProperties(properties)

        message.setText("Settings saved! Please restart brivaRo!")
    }

    @FXML
    public void home() {

        controller.setScreen(Screens.Dashboard.name())

        message.setText("")
    }

    void setScreenParent(ScreensController screenParent) {
        controller = screenParent
    }

}
