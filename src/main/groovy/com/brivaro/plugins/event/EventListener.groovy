/*
 * Runs a background loop that periodically pulls products, customers and orders from inbound
 * services for one device. Each pass calls the three inbound services in turn, then sleeps for the
 * configured interval before repeating. The loop continues until stopThread swaps the shared
 * static flag, which the loop checks only between passes.
 */
package com.brivaro.plugins.event

import com.brivaro.plugins.customer.CustomerServiceInbound
import com.brivaro.plugins.order.OrderServiceInbound
import com.brivaro.plugins.product.ProductServiceInbound
import com.brivaro.pos.forms.JRootApp

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/*
    ALL Inbound events are sent HERE for processing

 */

@Slf4j
@Component
@Scope(value = "prototype")
class EventListener extends Thread {

    /**
     * Static, so one stopThread call ends the loop in every instance of this class.
     */
    static volatile Object RUNNING = "running"
    static Object STOP = "stop"

    String device
    JRootApp jRootApp

    @Value('${api.sync-interval:60}')
    int updateIntervalSeconds

    @Autowired
    ProductServiceInbound productServiceInbound
    @Autowired
    CustomerServiceInbound customerServiceInbound
    @Autowired
    OrderServiceInbound orderServiceInbound

    EventListener(String device, JRootApp jRootApp) {
        this.device = device
        this.jRootApp = jRootApp

    }

    @Override
    void run() {
        while (RUNNING != STOP) {
            listenForEvents()
            // Seconds to milliseconds: the default of 60 gives a 60000 ms pause.
            sleep(updateIntervalSeconds * 1000) // milliseconds
        }
    }

    void listenForEvents() {
        log.info("listening for events for device: {}",this.device)
        productServiceInbound.getProducts(jRootApp)
        customerServiceInbound.getCustomers(device,jRootApp)
        orderServiceInbound.getOrders(jRootApp)
    }

    void stopThread() {
        RUNNING = STOP
    }

}
