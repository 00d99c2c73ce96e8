/*
 * Prints a receipt for a ticket, then opens the Receipt screen in a dialog over the given window.
 * sendReceipt first renders the ticket through a Velocity template and prints it, then asks
 * ScreenUtil to show the screen. A failure while rendering or printing is only logged, so the
 * screen still opens.
 */
package com.brivaro.plugins.receipt

import com.brivaro.plugins.config.DatasourceConfig
import com.brivaro.plugins.screens.ScreenUtil
import com.brivaro.plugins.screens.Screens
import com.brivaro.pos.printer.DeviceTicket
import com.brivaro.pos.printer.TicketParser
import com.brivaro.pos.scripting.ScriptEngine
import com.brivaro.pos.scripting.ScriptFactory

import java.awt.Window

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Slf4j
public class ReceiptService {

    @Autowired
    DatasourceConfig datasourceConfig

    @Autowired
    ScreenUtil screenUtil

    void sendReceipt(def ticket, String xmlTemplate, Window window) {

        saveTicket(ticket, xmlTemplate)
        screenUtil.initAndShowGUI(Screens.Receipt.name(), window)
    }

    /**
     * Renders the ticket through the Velocity template and
     * passes the result to a ticket parser for printing
     */
    private void saveTicket(def ticket, String xmlTemplate) {

        try {

            // The template refers to the ticket by the name "ticket", so the put must come before
            // eval.
            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY)
            script.put("ticket", ticket)

            TicketParser ticketParser = new TicketParser(new DeviceTicket(), null)
            ticketParser.printTicket(script.eval(xmlTemplate).toString())

        } catch (Exception e) {
            log.error("Issue serializing ticket to image on disk: " + e)
        }

    }

}
