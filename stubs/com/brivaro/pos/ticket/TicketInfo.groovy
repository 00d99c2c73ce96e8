/*
 * Stand-in for the point-of-sale host's ticket, which is not here: its lines and its customer.
 */
package com.brivaro.pos.ticket

import com.brivaro.pos.customers.CustomerInfoExt

class TicketInfo {
    List<TicketLineInfo> lines = []
    CustomerInfoExt customer

    void addLine(TicketLineInfo line) {
        lines << line
    }
}
