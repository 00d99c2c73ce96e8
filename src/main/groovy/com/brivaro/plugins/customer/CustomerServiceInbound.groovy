/*
 * Pulls the customer list for one device from a remote endpoint and merges it into the till's
 * local customer tables. getCustomers refreshes the shared AppContext.subscriber, then stops
 * unless a subscriber is present, the customer API flag is on and the subscription name matches
 * the mapped API plan. It fetches JSON with basic auth, parses it into Customer objects with Gson,
 * inserts ids not yet stored and updates only records whose converted data differs.
 */
package com.brivaro.plugins.customer

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.forms.JRootApp
import com.brivaro.data.user.SaveProvider
import com.brivaro.pos.forms.DataLogicSales

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class CustomerServiceInbound {
    /**
     * Falls back to the built-in URL when the property is absent; the device id is appended to it
     * as a query parameter.
     */
    @Value('${customer.endpoint:https://api.pos-vendor.example/customer}')
    String customerEndpoint
    /**
     * Off unless configured, so inbound sync does nothing by default.
     */
    @Value('${till.customer-api:false}')
    boolean customerApi
    @Autowired
    SecurityService securityService

    void getCustomers(String device, JRootApp jRootApp) {
        // Assigned before the login check, so a missing subscriber still overwrites the shared
        // value with null.
        AppContext.subscriber = securityService.getSubscriber()
        def subscriptionMapping = securityService.getSubscriptionMapping()
        if (!AppContext.subscriber) {
            log.debug('Subscriber not logged in')
            return
        }
        if (!customerApi) {
            log.debug("Customer API not enabled")
            return
        }
        if (AppContext.subscriber.subscription.name != subscriptionMapping.api) {
            log.info("$subscriptionMapping.api subscription required")
            return
        }
        try {
            log.info("Request for customers: {}", "${customerEndpoint}?device=${device}")
            // The body is read as a string whatever the status code; a body that is not valid JSON
            // makes Gson throw, which ends the whole batch in the catch below.
            def response = Unirest.get("${customerEndpoint}?device=${device}")
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .header('Content-Type', 'application/json')
                    .asString()
            log.info("Response for customers: {}", response.body)
            def customers = new Gson().fromJson(
                    response.body,
                    new TypeToken<List<Customer>>() {}.getType()
            )
            // Insert unknown customers, update those whose data has changed
            customers.each { Customer customer ->
                DataLogicSales dataLogicSales = jRootApp.getBean('com.brivaro.pos.forms.DataLogicSales')
                if (!dataLogicSales) {
                    log.error("unable to get DataLogicSales")
                    // A return inside the each closure skips only this customer; the loop goes on
                    // with the next one.
                    return
                }
                def existingCustomerInfoExt = dataLogicSales.getCustomerInfo(customer.id)
                def newCustomerInfoExt = CustomerInfoExtUtil.getCustomerInfoExt(customer)
                def provider = new SaveProvider(
                        dataLogicSales.customerUpdate,
                        dataLogicSales.customerInsert,
                        dataLogicSales.customerDelete)
                Object customerObject = CustomerInfoExtUtil.getCustomerObject(customer)
                log.debug("customerObject: " + customerObject.toString())
                if (!customerObject) {
                    log.error("Unable to get customerObject")
                    return
                }
                if (!existingCustomerInfoExt) {
                    log.info("Create customer: $customer.id")
                    def data = provider.insertData(customerObject)
                    log.info("Customer created: $data")
                } else {
                    // Unchanged customers are left alone, so repeated syncs write nothing for
                    // them.
                    if (CustomerInfoExtUtil.hasCustomerInfoExtChanged(existingCustomerInfoExt, newCustomerInfoExt)) {
                        log.info("Update customer: $customer.id")
                        provider.updateData(customerObject)
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, and customers saved before the failure are not rolled
            // back here.
            log.error("Error getting / processing customer data: ${e.message}")
        }
    }
}
