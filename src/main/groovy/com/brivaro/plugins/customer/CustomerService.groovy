/*
 * Saves a list of customers to the point-of-sale database, inserting those with no stored record
 * and updating the others. For each customer it fetches the sales data bean, wraps its customer
 * insert, update and delete statements in a save provider, and converts the customer to the stored
 * form. It then looks for an existing record and chooses insert or update.
 */
package com.brivaro.plugins.customer

import com.brivaro.data.user.SaveProvider
import com.brivaro.plugins.common.AppContext
import com.brivaro.pos.forms.DataLogicSales

import groovy.util.logging.Slf4j

@Slf4j
class CustomerService {

    Boolean saveCustomers(List<Customer> customers) {

        // A return inside this closure only ends work on the current customer; a customer that
        // returns false makes the whole save report failure.
        return customers.collect { Customer customer ->

            DataLogicSales dataLogicSales = AppContext.jRootApp.getBean("com.brivaro.pos.forms.DataLogicSales")

            // The bean is fetched again for every customer, and a customer is skipped when it is
            // missing.
            if (!dataLogicSales) {
                log.error "unable to get DataLogicSales"
                return false
            }

            SaveProvider provider = new SaveProvider(
                    dataLogicSales.customerUpdate,
                    dataLogicSales.customerInsert,
                    dataLogicSales.customerDelete)

            // Convert to CustomerInfoExt object
            def customerObject = CustomerInfoExtUtil.getCustomerObject(customer)
            log.debug "customerObject: " + customerObject.toString()

            // Retrieve Customer from database, by the id it is stored under
            def existingCustomerInfoExt = dataLogicSales.getCustomerInfo(customer.id)
            log.info "Existing customer info for ${customer.id}: ${existingCustomerInfoExt?.toString()}"

            // The converted object is checked only after the database lookup, so a customer that
            // fails conversion still costs one read before it is skipped.
            if (!customerObject) {
                log.error "Unable to get customerObject"
                return false
            }

            // if does not exist (insert)
            if (!existingCustomerInfoExt) {
                log.info "Create customer: ${customer.id}"
                def data = provider.insertData(customerObject)
                log.info "Customer created: $data"
                return null
            }

            // if exist (update)
            if (existingCustomerInfoExt) {
                log.info "Update customer: ${customer.id}"

                // A record stored under the customer's id leads here.
                return provider.updateData(customerObject)
            }
            return null
        }.every { it != false }
    }
}
