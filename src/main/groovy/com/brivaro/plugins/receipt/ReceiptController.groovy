/*
 * Shows the receipt image stored in the user's home directory and emails it through the sales
 * service. validate enables the send button only while the address contains "@". sendReceipt
 * disables the button and uploads the base64-encoded image with the address in a background JavaFX
 * Task, whose messages are bound to progressLabel. A non-empty reply closes the window with code
 * 1, and cancel closes it with code 0.
 */
package com.brivaro.plugins.receipt

import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.ScreenUtil
import com.brivaro.plugins.security.SecurityService

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView

import groovy.util.logging.Slf4j

import org.apache.commons.io.FileUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Slf4j
class ReceiptController implements Initializable, Controller {
    @FXML Label progressLabel
    @FXML ImageView receiptImage
    @FXML TextField email
    @FXML Button sendButton

    @Autowired ScreensController controller
    @Autowired SecurityService securityService
    @Autowired URLContext urlContext
    @Autowired ScreenUtil screenUtil

    /**
     * For a home of /home/pos this resolves to /home/pos/receipt.png, which both the preview and
     * the upload read.
     */
    private static final def RECEIPT_FILE_PATH = "${System.getProperty("user.home")}/receipt.png"

    @Override
    void initialize(URL url, ResourceBundle rb) {
        // The "file:" prefix makes Image load the path as a local file URL.
        receiptImage.setImage(new Image("file:${RECEIPT_FILE_PATH}"))
    }

    @FXML
    void validate() {
        // Only the presence of "@" is checked, so "a@" enables sending and "ab" does not.
        if (email.getText().contains("@")){
            sendButton.setDisable(Boolean.FALSE)
        } else {
            sendButton.setDisable(Boolean.TRUE)
        }
    }

    @FXML
    void sendReceipt() {
        AppContext.initScreen = null
        // Disabled before the task starts, so a second click cannot start another upload while one
        // is running.
        sendButton.setDisable(Boolean.TRUE)
        // Uploads the receipt image in the background and reports progress through the task message
        def task = new Task<String>() {
            @Override protected String call() throws Exception {
                updateMessage("Sending receipt by email ...")
                Platform.runLater { progressLabel.setVisible(Boolean.TRUE) }

                def fileContent = FileUtils.readFileToByteArray(new File(RECEIPT_FILE_PATH))
                // The image travels as a base64 text form field, not as a binary file part.
                def base64Image = Base64.getEncoder().encodeToString(fileContent)

                def response = Unirest.post("${urlContext.salesUrl}/receipt")
                        .basicAuth(securityService.userName, securityService.userPassword)
                        .field("file", base64Image)
                        .field("customerEmail", email.getText())
                        .asString()

                def body = response.getBody()
                // Success is judged only by a non-empty reply body, and the HTTP status is not
                // consulted.
                if (body && !body.empty) {
                    updateMessage("Receipt sent successfully!")
                    screenUtil.closeWindow(1)
                } else {
                    log.debug("receipt not sent")
                    updateMessage("Receipt not sent please try again ...")
                }
                // The return value is unused; the outcome is reported only through the task
                // messages.
                return null
            }
        }
        // Bound before the thread starts, so the first progress message reaches the label.
        progressLabel.textProperty().bind(task.messageProperty())
        // A failed read or request is shown, and the user may send again.
        task.setOnFailed {
            log.error("Unable to send receipt", task.exception)
            progressLabel.textProperty().unbind()
            progressLabel.setText("Receipt not sent please try again ...")
            sendButton.setDisable(Boolean.FALSE)
        }
        // A separate thread keeps the file read and HTTP call off the JavaFX UI thread.
        new Thread(task).start()
    }

    @FXML
    void cancel() {
        screenUtil.closeWindow(0)
    }

    @Override
    void setScreenParent(ScreensController screenParent){
        // Replaces the autowired ScreensController with the parent passed in by the screen
        // framework.
        controller = screenParent
    }
}
