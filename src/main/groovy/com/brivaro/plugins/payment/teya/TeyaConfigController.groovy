/*
 * Drives the JavaFX screen for configuring the Teya payment gateway, using TeyaService for all
 * remote calls and running them in background Tasks. On load it shows any saved token and fetches
 * stores, each with its terminals attached. Picking a store fills the terminal list, and saving
 * writes the chosen store and terminal ids to the properties file. The token flow fetches a
 * merchant sign-in URL, shows it, then asks the service for a token and reloads the stores if one
 * comes back. The `stores` field is filled by `initialize` or `requestToken` and read by
 * `storeSelected` and `save`, and the message label follows whichever task last bound it.
 */
package com.brivaro.plugins.payment.teya

import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.common.WebBrowserUtil
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.Screens

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Brivaro oPOS Teya Payment Gateway config controller
 */

@Slf4j
@Component
class TeyaConfigController implements Initializable, Controller {

    @FXML
    Button          save
    @FXML
    Label           message
    @FXML
    PasswordField   tokenValue
    @FXML
    ComboBox        selectStore, selectTerminal


    @Autowired
    ScreensController controller
    @Autowired
    TeyaService teyaService
    /**
     * Falls back to null when the property is absent, so `initialize` then prompts for a token
     * instead of filling the field.
     */
    @Value('${teya.token:#{null}}')
    String token
    @Value('${teya.store-id:#{null}}')
    String store
    @Value('${teya.terminal-id:#{null}}')
    String terminal

    /**
     * Set by `requestToken`; `verify` opens whatever value it holds, which is null until a request
     * has returned.
     */
    String merchantSignInUrl = null
    /**
     * Holds each store with its terminals already attached, so selecting and saving need no
     * further service calls.
     */
    Stores stores
    @Override
    void initialize(URL url, ResourceBundle rb) {
        message.text =""
        try {
            // load the stores and their terminals in the background
            def loadStores = new Task<String>() {
                @Override
                protected String call() throws Exception {
                    def storeList = teyaService.getStores()

                    storeList.stores.each {
                        // Attaches the terminal list to the store object here so `storeSelected`
                        // and `save` can read `store.terminals.terminals` directly.
                        it.terminals = teyaService.getTerminals(it.id)
                    }
                    // Shared only once every store has its terminals
                    stores = storeList

                    // Preselection happens only when a token exists and both a store and a
                    // terminal were saved; the saved ids are shown as the store name and terminal
                    // serial number that the lists hold.
                    def savedStore = storeList.stores.find { it.id == store }
                    Platform.runLater {
                        selectStore.getItems().addAll(storeList.stores*.name ?: [])
                        if(token && savedStore && terminal) {
                            selectStore.setValue(savedStore.name)
                            selectTerminal.setValue(savedStore.terminals.terminals.find { it.id == terminal }?.serialNumber)
                        }
                    }
                    return null
                }
            }
            new Thread(loadStores).start()
        } catch (Exception e) {

            log.error(e.message)

        }


        if(token){
            tokenValue.setText(token)
        }else{
            message.text =("Click request token")
        }

    }

    @FXML
    void storeSelected(){
        def task =  new Task<String>() {
            @Override
            protected String call() throws Exception {


                // Cleared first so terminals of a previously selected store don't stay in the
                // list.
                Platform.runLater { selectTerminal.getItems().clear() }

                // Matches by display name; with duplicate names, `find` returns the first store in
                // the list.
                def store = stores.stores.find {
                    it.name == selectStore.getValue().toString()
                }

                store.terminals.terminals.each { storeTerminal ->

                    Platform.runLater { selectTerminal.getItems().add(storeTerminal.serialNumber) }



                }
                updateMessage("Please select a terminal")
                return null
            }
        }
        new Thread(task).start()
        // After binding, the label shows the task's `updateMessage` text, such as the prompt to
        // pick a terminal.
        message.textProperty().bind(task.messageProperty())
    }
    @FXML
    void save (){
        def saveTask =  new Task<String>() {
            @Override
            protected String call() throws Exception {

                // Maps the displayed store name back to its id, and the terminal's serial number
                // back to its terminal id, because the properties hold ids.
                def store = stores.stores.find {
                    it.name == selectStore.getValue().toString()
                }

                def storeId = store.id
                def terminalId = store.terminals.terminals.find {
                    it.serialNumber == selectTerminal.getValue().toString()
                }.id

                def properties = new Properties()
                properties.setProperty('teya.store-id', storeId)
                properties.setProperty('teya.terminal-id', terminalId)
                // Saving also marks Teya as the active payment gateway, not just its store and
                // terminal.
                properties.setProperty('payment.gateway', 'Teya')
                PropertiesUtil.saveProperties(properties)

                updateMessage('Settings saved!')

                return null
            }
        }
        new Thread(saveTask).start()
        message.textProperty().bind(saveTask.messageProperty())
    }

    @FXML
    void home(){
        controller.setScreen(Screens.Dashboard.name())
    }
    @FXML
    void requestToken(){
        log.info("Requesting Teya Token")
        def requestLink = new Task<String>(){
            @Override
            protected String call() throws Exception {
                merchantSignInUrl = teyaService.getMerchantSignInUrl()
                // A null or empty URL ends the task here, so no token is requested.
                if(! merchantSignInUrl) {
                    updateMessage("missing authorizeURL or device code please try get the token again.")
                    return null
                }
                updateMessage("Click this link to authenticate >  ${merchantSignInUrl}")

                    def newToken = teyaService.setToken()

                    // Stores are reloaded only when the service returns a non-empty token.
                    if(newToken) {
                        def storeList = teyaService.getStores()
                        storeList.stores.each {
                            it.terminals = teyaService.getTerminals(it.id)
                        }
                        // Replaces any stores that initialize listed
                        Platform.runLater { selectStore.getItems().setAll(storeList.stores*.name ?: []) }
                        // Replaces the shared list so later store selections and saves use the
                        // freshly loaded stores.
                        setStores(storeList)
                        Platform.runLater { showToken(newToken) }
                        updateMessage("Please select a store")

                    }

                    return null
            }
        }
        // Bound before the thread starts, so the first `updateMessage` from the task reaches the
        // label.
        message.textProperty().bind(requestLink.messageProperty())

        new Thread(requestLink).start()


    }
    void showToken(String value){
        tokenValue.text = value
    }

    @FXML
    void verify(){

        // Opens the sign-in URL from the most recent `requestToken` call.
        WebBrowserUtil.openBrowser(merchantSignInUrl)
    }

    @Override
    void setScreenParent(ScreensController screenParent) {
        // Replaces the autowired `ScreensController` with the parent that the screen framework
        // passes in.
        controller = screenParent
    }



}
