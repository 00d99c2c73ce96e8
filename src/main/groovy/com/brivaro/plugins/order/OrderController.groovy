/*
 * Fills a JavaFX order window from the order held in the shared application context. The window's
 * FXML fills in the two labels and Spring supplies the other fields, and initialize draws the
 * order once. The two static getters build matching text columns, names on the left and prices on
 * the right, so row n of each column describes the same product.
 */
package com.brivaro.plugins.order

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.controller.Controller
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.screens.ScreenUtil

import groovy.util.logging.Slf4j

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Responsible for the managing the order window fragment
 */
@Component
@Slf4j
class OrderController implements Initializable, Controller {

    @FXML
    Label orderItemName

    @FXML
    Label orderItemValue

    @Autowired
    ScreensController controller

    @Autowired
    ScreenUtil screenUtil

    @Override
    void setScreenParent(ScreensController screenParent) {
        // This replaces the autowired screens controller with the parent passed in by the screen
        // framework.
        this.controller = screenParent
    }

    @Override
    void initialize(URL location, ResourceBundle resources) {
        // The labels show the order as it stands when the view loads, and they change later only
        // if updateOrderDetails is called again.
        updateOrderDetails()
    }

    void updateOrderDetails() {
        log.debug "Order Context (controller): ${AppContext.order}"

        if (AppContext.order) {
            // The safe calls leave the text unset when a label was not filled in. Reading
            // orderItemNames as a property calls the static getter below.
            orderItemName?.setText(orderItemNames)
            orderItemValue?.setText(orderItemValues)
        }
    }

    /**
     * Close order window
     */
    void close() {
        screenUtil.closeWindow(0)
    }

    /**
     * Each row ends in one newline, like the names column, so the rows line up. For products
     * priced 2.5 and 4 the text is a dash rule, "2.5 ", "4 ", and a closing rule. A table name
     * follows after a blank line.
     */
    static String getOrderItemValues() {
        def orderItemValues = '---------------------\n'
        AppContext.order?.products?.each {
            orderItemValues += "${it.priceExcludingTax} \n"
        }
        orderItemValues += '---------------------\n'
        if (AppContext.order?.tableName) {
            orderItemValues += "\n ${AppContext.order.tableName}"
        }
        return orderItemValues
    }

    static String getOrderItemNames() {
        def orderItemNames = '---------------------\n'
        AppContext.order?.products?.each {
            orderItemNames += "${it.name}  \n"
        }
        orderItemNames += '---------------------\n'
        // This adds "On Table" beside the table name that the price column prints on the same row.
        if (AppContext.order?.tableName) {
            orderItemNames += "\n" + "On Table"
        }
        return orderItemNames
    }
}
