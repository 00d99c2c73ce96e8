/*
 * Ignores its arguments and returns a freshly constructed Customer for any event.
 */
package com.brivaro.plugins.customer

import com.brivaro.pos.customers.CustomerInfoExt

import groovy.util.logging.Slf4j

@Slf4j
class CustomerServiceOutbound {
    Customer fireCustomerEvent(CustomerInfoExt customerInfoExt, String event, String device) {
        return new Customer()
    }
}
