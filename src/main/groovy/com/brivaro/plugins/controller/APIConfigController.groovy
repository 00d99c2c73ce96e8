/*
 * Screen for switching the customer, order and product API options on or off. `initialize` shows
 * the flags injected at startup. `save` writes all three flags back through `PropertiesUtil`.
 * `home` returns to the dashboard.
 */
package com.brivaro.plugins.controller

import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService

import groovy.util.logging.Slf4j
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
@Slf4j
class APIConfigController implements Initializable, Controller {

    @FXML
    Button logOut

    @FXML
    Label message

    @FXML
    CheckBox checkBox

    @FXML
    CheckBox orderApiCheckBox

    @FXML
    CheckBox productApiCheckBox

    /**
     * All three flags default to `false` when their property is missing.
     */
    @Value('${till.customer-api:false}')
    boolean customerApi

    @Value('${till.order-api:false}')
    boolean orderApi

    @Value('${till.product-api:false}')
    boolean productApi

    @Autowired
    ScreensController controller

    @Autowired
    SecurityService securityService

    @Override
    void initialize(URL url, ResourceBundle rb) {
        log.info('init - api config')

        message.setText("")
        checkBox.setSelected(customerApi)
        orderApiCheckBox.setSelected(orderApi)
        productApiCheckBox.setSelected(productApi)
    }

    @FXML
    void save() {
        // All three keys are written on every save, as the strings `"true"` or `"false"`, whatever
        // their previous state.
        def properties = new Properties()
        if (checkBox.selected) {
            properties.setProperty("till.customer-api", "true")
        } else {
            properties.setProperty("till.customer-api", "false")
        }
        if (orderApiCheckBox.selected) {
            properties.setProperty("till.order-api", "true")
        } else {
            properties.setProperty("till.order-api", "false")
        }
        if (productApiCheckBox.selected) {
            properties.setProperty("till.product-api", "true")
        } else {
            properties.setProperty("till.product-api", "false")
        }

        PropertiesUtil.saveProperties(properties)

        // The `@Value` fields are injected only once, so saved settings do not reach this running
        // instance; hence the restart prompt.
        message.setText("Settings saved! Please restart brivaRo!")
    }

    @FXML
    void home() {
        controller.setScreen(Screens.Dashboard.name())
        // Clears the save message so it is not still showing when the user returns to this screen.
        message.setText("")
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        // Replaces the autowired `ScreensController` with the one passed in.
        controller = screenParent
    }
}
