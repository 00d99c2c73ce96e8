/*
 * Pulls pending orders from a remote HTTP endpoint, stores each one as a shared ticket in the till
 * database, then asks the endpoint to delete it. getOrders first checks that a subscriber is
 * logged in, that the order API is enabled and that the subscription matches. It then fetches a
 * JSON list using basic auth and, for each order, builds a TicketInfo through getTicketInfo, which
 * looks up tax and customer through DataLogicSales. An order is deleted remotely only after its
 * ticket insert returns, and its ticket is removed again when that delete fails; any exception
 * ends the whole loop and is only logged.
 */
package com.brivaro.plugins.order

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.customers.CustomerInfoExt
import com.brivaro.pos.forms.DataLogicSales
import com.brivaro.pos.forms.JRootApp
import com.brivaro.pos.sales.DataLogicReceipts
import com.brivaro.pos.ticket.TaxInfo
import com.brivaro.pos.ticket.TicketInfo
import com.brivaro.pos.ticket.TicketLineInfo

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class OrderServiceInbound {
    @Value('${order.endpoint:https://api.orders.example/order}')
    String orderEndpoint

    /**
     * Enables fetching of orders from the order endpoint
     */
    @Value("\${till.order-api:false}")
    boolean orderApi

    @Autowired
    SecurityService securityService

    void getOrders(final JRootApp jRootApp) {
        // AppContext.subscriber is overwritten before the check, so a missing login also resets
        // the shared value.
        AppContext.subscriber = securityService.getSubscriber()
        def subscriptionMapping = securityService.getSubscriptionMapping()

        if (!AppContext.subscriber) {
            log.debug("Subscriber not logged in")
            return
        }

        if (!orderApi) {
            log.debug("Order API not enabled")
            return
        }
        if(AppContext.subscriber.subscription.name != subscriptionMapping.api) {
            log.info("${subscriptionMapping.api} subscription required")
            return
        }

        try {
            DataLogicReceipts dataLogicReceipts = jRootApp.getBean("com.brivaro.pos.sales.DataLogicReceipts")
            DataLogicSales dataLogicSales = jRootApp.getBean("com.brivaro.pos.forms.DataLogicSales")

            log.info("Request for orders: {}", orderEndpoint)
            def response = Unirest.get(orderEndpoint)
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .header("Content-Type", "application/json")
                    .asString()
            log.info("Response for orders: {}", response.body)
            // An empty JSON array produces no orders, so nothing is inserted or deleted.
            List<Order> orders = new Gson().fromJson(response.body, new TypeToken<List<Order>>() {}.getType())

            orders.each { Order order ->
                AppContext.order = order
                def ticketInfo = getTicketInfo(order, dataLogicSales)
                // A fresh random UUID is used as the ticket id, so an order that a later fetch
                // returns again becomes a separate ticket.
                def ticketId = UUID.randomUUID().toString()
                dataLogicReceipts.insertRSharedTicket(
                        ticketId,
                        ticketInfo,
                        1
                )
                // An order the endpoint did not delete comes again with the next fetch, so its
                // ticket is taken off the till until then.
                if (!deleteOrder(order)) {
                    dataLogicReceipts.deleteSharedTicket(ticketId)
                }
            }

        } catch (Exception e) {
            log.error("Error with processing Order: ${e.message}")
        }
    }

    TicketInfo getTicketInfo(Order order, DataLogicSales dataLogicSales) {
        def ticketInfo = new TicketInfo()
        order.products.each {
            Product product ->
                def taxInfo = getTaxInfo(product, dataLogicSales)
                log.info("Tax Info found id: ${taxInfo.id}")
                def ticketLineInfo = new TicketLineInfo(
                        product.name,
                        taxInfo.id,
                        "1",
                        product.amount,
                        product.priceExcludingTax,
                        taxInfo)
                ticketInfo.addLine(
                        ticketLineInfo
                )
                // The same customer is set once per product and the last call wins, so an order
                // with no products leaves the ticket without a customer.
                ticketInfo.setCustomer(getCustomerInfoExt(order.customerId, dataLogicSales))

        }
        ticketInfo
    }

    /**
     * Matches on exact rate equality and otherwise falls back to the first tax in the list. For
     * example, with rates [0.0, 0.1], a product tax of 0.2 gets the 0.0 entry. An empty list makes
     * first() throw, and getOrders catches that.
     */
    TaxInfo getTaxInfo(Product product, DataLogicSales dataLogicSales){
        def taxes = dataLogicSales.getTaxList().list()
        return taxes.find {
            it.rate == product.tax
        } ?: taxes.first()
    }

    CustomerInfoExt getCustomerInfoExt(String customerId, DataLogicSales dataLogicSales){
        dataLogicSales.getCustomerInfo(customerId)
    }

    /**
     * Sends the order id as the id query parameter to the same endpoint. A failed delete gives
     * false and does not stop the remaining orders.
     */
    boolean deleteOrder(Order order) {
        log.info("Request to delete order: {}", orderEndpoint)
        def response = Unirest.delete(orderEndpoint)
                .basicAuth(securityService.userName, securityService.userPassword)
                .header("Content-Type", "application/json")
                .queryString("id", order.id)
                .asString()
        log.info("Response to delete order: {}", response.status)
        return response.status == 200
    }
}
