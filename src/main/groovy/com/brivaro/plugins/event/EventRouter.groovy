/*
 * Dispatches an outbound record change to the service that matches the record's type. routeEvent
 * picks the customer or product outbound service by the object's runtime class and returns that
 * service's result unchanged. Any other type raises an exception.
 */
package com.brivaro.plugins.event

import com.brivaro.plugins.customer.CustomerServiceInbound
import com.brivaro.plugins.customer.CustomerServiceOutbound
import com.brivaro.plugins.product.ProductServiceInbound
import com.brivaro.plugins.product.ProductServiceOutbound
import com.brivaro.pos.customers.CustomerInfoExt
import com.brivaro.pos.ticket.ProductInfoExt

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Slf4j
@Component
class EventRouter {

    @Autowired
    CustomerServiceInbound inboundCustomerService
    @Autowired
    CustomerServiceOutbound outboundCustomerService
    @Autowired
    ProductServiceInbound inboundProductService
    @Autowired
    ProductServiceOutbound outboundProductService

    /*
        This is a basic packet router.
     */

    Object routeEvent(Object object, String event, String device) {

        // Groovy matches class cases with instanceof, so subclasses route too, and the customer
        // case is tested first.
        switch (object) {
            case CustomerInfoExt:
                log.info("Outbound customer $event on $device")
                return outboundCustomerService.fireCustomerEvent(object, event, device)

            case ProductInfoExt:
                log.info("Outbound product $event on $device")
                return outboundProductService.fireProductEvent(object, event, device)

            default:
                // Raised for any object that is neither a customer nor a product record, and the
                // message names its runtime class.
                throw new Exception("No Event handling found for object: ${object.class}")
        }

    }

}
