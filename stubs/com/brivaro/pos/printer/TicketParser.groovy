/*
 * Stand-in for the point-of-sale host's ticket parser, which is not here: it reads the ticket
 * XML (<ticket><line><text>..</text></line></ticket>) and prints each line on the device.
 */
package com.brivaro.pos.printer

import groovy.xml.XmlSlurper

class TicketParser {

    DeviceTicket device

    TicketParser(DeviceTicket device, Object dataLogicSystem) {
        this.device = device
    }

    void printTicket(String ticketXml) {
        def lines = new XmlSlurper().parseText(ticketXml).'**'.findAll { it.name() == 'line' }
        device.print(lines.collect { line -> line.text.collect { it.text() }.join('') })
    }
}
