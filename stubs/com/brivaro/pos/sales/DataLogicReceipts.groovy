/*
 * Stand-in for the point-of-sale host's shared-ticket store, which is not here: tickets are kept
 * in memory by id.
 */
package com.brivaro.pos.sales

import com.brivaro.pos.ticket.TicketInfo

class DataLogicReceipts {

    Map<String, TicketInfo> sharedTickets = [:]

    void insertRSharedTicket(String id, TicketInfo ticket, int pickupId) {
        sharedTickets[id] = ticket
    }

    void deleteSharedTicket(String id) {
        sharedTickets.remove(id)
    }
}
