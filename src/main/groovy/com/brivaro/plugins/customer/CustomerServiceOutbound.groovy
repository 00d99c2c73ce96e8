/*
 * Sends customer changes from the point-of-sale to the remote endpoint set by the
 * customer.endpoint property, as ProductServiceOutbound does for products: created and updated
 * customers go as a JSON body by POST or PUT, deleted ones only by their id. Every request carries
 * basic-auth credentials from securityService and the device as a query parameter. The response
 * body is parsed back into a Customer with Gson.
 */
package com.brivaro.plugins.customer

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.event.Event
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.customers.CustomerInfoExt

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
@Slf4j
class CustomerServiceOutbound {

    @Value('${customer.endpoint:https://api.pos-vendor.example/customer}')
    String customerEndpoint

    @Autowired
    SecurityService securityService

    Customer fireCustomerEvent(CustomerInfoExt customerInfoExt, String event, String device) {
        def request
        switch (event) {
            case Event.CREATED:
                request = Unirest.post("${customerEndpoint}?device=${device}")
                        .body(new Gson().toJson(CustomerInfoExtUtil.getCustomer(customerInfoExt))).httpRequest
                break
            case Event.UPDATED:
                request = Unirest.put("${customerEndpoint}?device=${device}")
                        .body(new Gson().toJson(CustomerInfoExtUtil.getCustomer(customerInfoExt))).httpRequest
                break
            case Event.DELETED:
                request = Unirest.delete("${customerEndpoint}?device=${device}").queryString("id", customerInfoExt.id)
                break
            default:
                throw new Exception("No event found for customer-outbound-service ")
        }
        log.info("Customer {} Request: {}", event, request.url)
        def response = request.basicAuth(securityService.userName, securityService.userPassword)
                .header("Content-Type", "application/json")
                .asString()
        log.info("Customer {} Response: {}", event, response.body)
        return new Gson().fromJson(response.body, Customer.class)
    }
}
