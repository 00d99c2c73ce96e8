/*
 * Backs a JavaFX settings screen for a WooCommerce connection: on load it fills four text fields
 * from the stored configuration, and Save builds a WooCommerceConfiguration from those fields and
 * passes it to WooCommerceService. Two more actions ask the same service to fetch all products or
 * all customers, disabling the three buttons while the request runs. Each action runs its work in
 * a Task on a new Thread and binds the message label to that Task's message. A successful load or
 * save enables the two fetch buttons.
 */
package com.brivaro.plugins.woocommerce

import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

//WooCommerce
@Slf4j
@Component
public class WooCommerceConfigController implements Initializable, Controller {
    
    //UI Elements
    @FXML Button save
    /**
     * The fetch buttons are enabled by initialize or save on success, and switched together with
     * save by disableButtons.
     */
    @FXML Button getProducts
    @FXML Button getCustomers
    @FXML TextField secret
    @FXML TextField domain
    @FXML TextField consumerKey
    @FXML TextField consumerSecret    
    @FXML Label message

    //Dependencies
    @Autowired ScreensController controller
    @Autowired URLContext urlContext
    @Autowired SecurityService securityService
    @Autowired WooCommerceService wooCommerceService

    /**
     * Loads the stored configuration off the calling thread; the empty first message clears
     * whatever text an earlier task left on the label.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
                
        //Task to setup the controller
        def task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                
                //Reset the message property
                updateMessage('')
                
                //Get the configuration
                def wooCommerceConfiguration = wooCommerceService.getWooCommerceConfiguration()
                
                //If we have one, populate the boxes
                if(wooCommerceConfiguration){
                    // Controls are filled on the JavaFX thread
                    Platform.runLater {
                        secret.setText(wooCommerceConfiguration.secret)
                        domain.setText(wooCommerceConfiguration.domain)
                        consumerKey.setText(wooCommerceConfiguration.consumerKey)
                        consumerSecret.setText(wooCommerceConfiguration.consumerSecret)

                        // Fetching is offered only once a configuration exists, since the service
                        // calls need the stored connection details.
                        getProducts.disable = false
                        getCustomers.disable = false
                    }
                } else {
                    // Reached when the service returns null or another Groovy-false value, so the
                    // fields keep their current text.
                    updateMessage('Unable to get get WooCommerce Configuration')
                }

                return null
            }
        }
        new Thread(task).start()
        // Binding after start still shows every message, because the label follows the task's
        // current message; a later action's bind replaces this one.
        message.textProperty().bind(task.messageProperty())
    }

    @FXML
    public void save(){
        
        //Task to save the configuration
        def task = new Task() {
            @Override
            protected String call() throws Exception {

                //Cannot save if user has not supplied all details.
                if(!(secret.text && domain.text && consumerKey.text && consumerSecret.text)){
                    updateMessage('Please complete all fields')
                    return null
                }
                
                def wooCommerceConfiguration = new WooCommerceConfiguration(
                    secret: secret.text,
                    domain: domain.text,
                    consumerKey: consumerKey.text,
                    consumerSecret: consumerSecret.text
                )
                
                // The service's return value alone decides which message appears; any Groovy-false
                // result counts as failure.
                if(wooCommerceService.saveWooCommerceConfiguration(wooCommerceConfiguration)) {
                    updateMessage('Settings Saved!')

                    Platform.runLater {
                        getProducts.disable = false
                        getCustomers.disable = false
                    }
                    
                } else {
                    updateMessage('Unable to save Settings')
                }

                return null
            }
        }
        new Thread(task).start()
        message.textProperty().bind(task.messageProperty())
    }

    @FXML
    public void home() {
        // Switches screens by the enum constant's name string.
        controller.setScreen(Screens.Dashboard.name())
    }
    
    @FXML
    public def getAllProducts() {
        // Disabled before the thread starts, so another click cannot launch an overlapping fetch
        // or save.
        disableButtons(true)
        
        //Task to get all products
        def task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                updateMessage('Getting all products from WooCommerce...')

                if(wooCommerceService.getAllProducts()) {
                    updateMessage('Products retrieved successfully!')
                } else {
                    updateMessage('Failed to retrieve products.')
                }

                // Re-enables all three buttons whatever the result, but only when the service call
                // returns; an exception ends the task before this line.
                Platform.runLater { disableButtons(false) }
                return null
            }
        }
        new Thread(task).start()
        message.textProperty().bind(task.messageProperty())
    }
    
    @FXML
    public def getAllCustomers() {
        disableButtons(true)
        
        //Task to get all customers
        def task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                updateMessage('Getting all customers from WooCommerce...')

                if(wooCommerceService.getAllCustomers()) {
                    updateMessage('Customers retrieved successfully!')
                } else {
                    updateMessage('Failed to retrieve customers.')
                }

                // Same as in getAllProducts: reached only if getAllCustomers returns normally.
                Platform.runLater { disableButtons(false) }
                return null
            }
        }
        new Thread(task).start()
        message.textProperty().bind(task.messageProperty())        
    }

    /**
     * Replaces the autowired ScreensController that home uses to change screens.
     */
    public void setScreenParent(ScreensController screenParent){
        controller = screenParent
    }
    
    /**
     * Applies one flag to all three buttons, so fetching and saving are locked or unlocked
     * together.
     */
    private void disableButtons(Boolean disabled) {
        getProducts.disable = disabled
        getCustomers.disable = disabled
        save.disable = disabled
    }
  
}
