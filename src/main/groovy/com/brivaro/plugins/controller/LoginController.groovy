/*
 * Runs the login screen. Two links open the signup page and the password-reset page in a browser.
 * The login action checks the typed email and password against the admin service on a background
 * task. On success it stores the credentials through PropertiesUtil, with the password encrypted,
 * keeps the returned subscriber in AppContext, and switches to AppContext.requestScreen if one is
 * set, otherwise to the dashboard. Status text reaches hintLabel through the task's message
 * property. The injected ScreensController can be replaced through setScreenParent.
 */
package com.brivaro.plugins.controller

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService
import com.brivaro.plugins.subscriber.Subscriber

import java.awt.Desktop

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import groovy.util.logging.Slf4j

@Component
@Slf4j
class LoginController implements Initializable, Controller {

    @FXML
    TextField emailLogin
    @FXML
    PasswordField passwordLogin
    @FXML
    Label hintLabel
    @FXML
    Button loginButton

    @Autowired
    ScreensController controller

    @Autowired
    URLContext urlContext

    /**
     * Replaces the Spring-injected ScreensController with the one that loaded this screen, so
     * screen switches go through that parent.
     */
    void setScreenParent(ScreensController screenParent) {
        controller = screenParent
    }

    @FXML
    void getRegistration(ActionEvent event) {
        openBrowser(urlContext.signupUrl)
    }

    @FXML
    void getPassword(ActionEvent event) {
        openBrowser(urlContext.resetPasswordUrl)
    }

    @FXML
    void getLogin(ActionEvent event) {
        // Runs the network call inside a JavaFX Task on a separate thread, so the request does not
        // run on the UI thread.
        def login = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // updateMessage writes to the task's message property, which the binding below
                // shows in hintLabel.
                updateMessage('Hang on while we get your details ...')
                Platform.runLater { loginButton.setDisable(Boolean.TRUE) }
                // The typed email and password are sent as HTTP basic auth, and the response body
                // is read as a JSON string.
                def subscriberJson = Unirest.get("${urlContext.adminUrl}/authenticate")
                        .basicAuth(emailLogin.getText(), passwordLogin.getText())
                        .asString().getBody()
                def subscriber = new Gson().fromJson(subscriberJson, Subscriber.class)
                // A login counts as successful only when the parsed subscriber has a Groovy-truthy
                // id. A null id means the credentials were rejected.
                if (subscriber.id) {
                    def properties = new Properties()
                    properties.setProperty('name', emailLogin.getText())
                    properties.setProperty('password', SecurityService.encrypt(passwordLogin.getText()))
                    PropertiesUtil.saveProperties(properties)
                    AppContext.subscriber = subscriber
                    // Screens are switched on the JavaFX thread
                    Platform.runLater {
                        // Drops this filled-in Login screen, so a log out shows it afresh.
                        controller.unloadScreen(Screens.Login.name())
                        // A screen requested before login takes priority, so the user returns to
                        // it. Without one, the user goes to the dashboard.
                        if (AppContext.requestScreen) {
                            controller.setScreen(AppContext.requestScreen)
                        }
                        else {
                            controller.setScreen(Screens.Dashboard.name())
                        }
                    }
                }
                else {
                    log.info("user not found!")
                    updateMessage('Login information not found please try again')
                    // Re-enables the button so the user can correct the details and try again.
                    Platform.runLater { loginButton.setDisable(Boolean.FALSE) }
                }
                return null
            }
        }

        // The binding must be in place before the thread starts, or the first message would not
        // appear in the label.
        hintLabel.textProperty().bind(login.messageProperty())
        // A failed request or an unreadable reply is shown, and the user may try again.
        login.setOnFailed {
            log.error("Unable to log in", login.exception)
            hintLabel.textProperty().unbind()
            hintLabel.setText('Unable to log in please try again')
            loginButton.setDisable(Boolean.FALSE)
        }
        new Thread(login).start()
    }

    @Override
    void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * On any OS name containing "nix" or "nux" this uses xdg-open, even when Desktop is supported.
     * For example, "Linux" lowercases to "linux", which matches "nux", while "Mac OS X" uses
     * Desktop.browse.
     */
    private static void openBrowser(String url) {
        def os = System.getProperty("os.name").toLowerCase()
        if (Desktop.isDesktopSupported() && !(os.indexOf("nix") >= 0 ||
                os.indexOf("nux") >= 0)) {
            log.debug("Desktop supported!")
            Desktop desktop = Desktop.getDesktop()
            try {
                desktop.browse(new URI(url))
            } catch (IOException e) {
                log.error("Not able to open url", e)
            } catch (URISyntaxException e) {
                log.error("Not able to open url", e)
            }
        } else {
            log.debug("Desktop NOT supported!")
            Runtime runtime = Runtime.getRuntime()
            try {
                runtime.exec("xdg-open " + url)
            } catch (IOException e) {
                log.error(e.getMessage())
            }
        }
    }

}
