/*
 * Shows the signed-in subscriber's profile and lets the user go to the dashboard or log out. On
 * initialization a background task fetches the subscriber from the admin server with the security
 * service's credentials, caches it in the shared AppContext, and hands label updates to the JavaFX
 * thread. Screen switches go through the ScreensController by enum name.
 */
package com.brivaro.plugins.controller

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService
import com.brivaro.plugins.subscriber.Subscriber
import groovy.util.logging.Slf4j
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Slf4j
@Component
class ProfileController implements Initializable, Controller {
    
    @FXML
    Label name
    
    @FXML
    Label email
    
    @FXML
    Label date
    
    @FXML
    Label subscription
    
    @FXML
    Button logOut
    
    @Autowired
    ScreensController controller
    
    @Autowired
    URLContext urlContext
    
    @Autowired
    SecurityService securityService
    
    @Override
    void initialize(URL url, ResourceBundle rb) {
        // Loads the subscriber once if not cached, then fills the labels on the FX thread
        def task = new Task<String>() {
                    @Override
                    protected String call() throws Exception {
                        // The cached subscriber is shared state, so once set, later
                        // initializations reuse it without a request.
                        if (!AppContext.subscriber) {
                            // This is a blocking HTTP call, which is why it runs on the task's
                            // thread rather than the FX thread.
                            def subscriberJson = Unirest.get("${urlContext.adminUrl}/authenticate")
                                    .basicAuth(securityService.userName, securityService.userPassword)
                                    .asString().body
                            AppContext.subscriber = new Gson().fromJson(subscriberJson, Subscriber)
                        }

                        // Labels may only be changed on the JavaFX application thread, so the
                        // updates are queued there.
                        Platform.runLater(new Runnable() {
                            @Override
                            void run() {
                                // The ?. operator yields null instead of throwing when no
                                // subscriber was loaded.
                                name.setText(AppContext.subscriber?.name)
                                email.setText(AppContext.subscriber?.email)
                                date.setText(AppContext.subscriber?.registeredDate)
                                subscription.setText(AppContext.subscriber?.subscription?.name)
                            }
                        })
                        // The task's String result is not used.
                        return null
                    }
                }
        task.setOnFailed { log.error("Unable to load the profile", task.exception) }
        new Thread(task).start()
    }
    
    @FXML
    void logOut() {
        // Clears the session before showing the Login screen.
        securityService.logout()
        controller.setScreen(Screens.Login.name())
    }
    
    @FXML
    void home() {
        controller.setScreen(Screens.Dashboard.name())
    }
    
    @Override
    void setScreenParent(ScreensController screenParent) {
        // Replaces the injected ScreensController with the parent that loaded this screen.
        controller = screenParent
    }
    
}
