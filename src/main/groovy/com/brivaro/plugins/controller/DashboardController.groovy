/*
 * Dashboard screen whose handlers move to the other screens. Each handler passes the enum
 * constant's `name()` string to the shared `ScreensController`. Logging out also ends the session
 * through `SecurityService`.
 */
package com.brivaro.plugins.controller

import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService

import groovy.util.logging.Slf4j
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Slf4j
class DashboardController implements Initializable, Controller {

    @FXML
    Button logOut

    @FXML
    Button profile

    @Autowired
    ScreensController controller

    @Autowired
    SecurityService securityService

    /**
     * The dashboard has no widget state to prepare.
     */
    @Override
    void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    void logOut() {
        // The session is ended before the login screen is shown.
        securityService.logout()
        controller.setScreen(Screens.Login.name())
    }

    @FXML
    void profile() {
        controller.setScreen(Screens.Profile.name())
    }

    @FXML
    void receipts() {
        controller.setScreen(Screens.ReceiptsConfig.name())
    }

    @FXML
    void paymentsense() {
        controller.setScreen(Screens.PaymentSenseConfig.name())
    }

    @FXML
    void api() {
        controller.setScreen(Screens.APIConfig.name())
    }

    @FXML
    void teya() {
        controller.setScreen(Screens.TeyaConfig.name())
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        // Overrides the autowired `ScreensController` with the parent that is passed in.
        controller = screenParent
    }
}
