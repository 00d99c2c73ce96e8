/*
 * Converts a plugin Customer into the POS customer forms, either a fixed-position Object array or
 * a CustomerInfoExt filled through its setters, and a CustomerInfoExt back into a Customer; the
 * static methods share no state and may be called in any order.
 */
package com.brivaro.plugins.customer

import com.brivaro.plugins.address.Address
import com.brivaro.pos.customers.CustomerInfoExt

class CustomerInfoExtUtil {

    static def getCustomerObject(Customer customer) {
        // Positions are fixed at 27 slots, and each index stands for the field named in its
        // trailing comment, so a reader of this array depends on that order rather than on names.
        Object[] customerInfoExt = new Object[27]
        customerInfoExt[0] = customer?.id // customerId
        customerInfoExt[1] = customer?.searchKey // customerIdentifier
        customerInfoExt[2] = customer?.accountId
        customerInfoExt[3] = customer?.firstName + " " + customer?.lastName // company
        customerInfoExt[4] = null // isOrgUnit
        customerInfoExt[5] = null // parentCustomerId
        // Safe navigation leaves the slot null when the customer has no maxDebt; otherwise a
        // numeric value such as 250 becomes the double 250.0.
        customerInfoExt[6] = customer?.maxDebt?.doubleValue()
        customerInfoExt[7] = customer?.address?.line1 // address
        customerInfoExt[8] = customer?.address?.line2 // address2
        customerInfoExt[9] = customer?.address?.postCode // postcode
        customerInfoExt[10] = customer?.address?.city // city
        customerInfoExt[11] = customer?.address?.country
        customerInfoExt[12] = customer?.address?.country // country
        customerInfoExt[13] = customer?.firstName // firstname
        customerInfoExt[14] = customer?.lastName // lastName
        customerInfoExt[15] = customer?.emailAddress // email
        customerInfoExt[16] = customer?.telephone // phone1
        customerInfoExt[17] = customer?.telephone2 // phone2
        customerInfoExt[18] = null // fax
        customerInfoExt[19] = customer?.notes // notes
        customerInfoExt[20] = customer?.visible // visible
        customerInfoExt[21] = null // card
        // Current debt starts at 0.0 as a double rather than coming from the customer.
        customerInfoExt[22] = 0.0d // curdebt
        customerInfoExt[23] = null
        customerInfoExt[24] = customer?.vip // Is VIP
        customerInfoExt[25] = customer?.discount?.doubleValue() // maxdiscount
        customerInfoExt[26] = null
        return customerInfoExt
    }

    static CustomerInfoExt getCustomerInfoExt (Customer customer){
        // The id is read without safe navigation and becomes the new record's identifier; the name
        // and contact fields follow through setters.
        def customerInfoExt = new CustomerInfoExt(customer.id) // CustId
        customerInfoExt.setName customer?.firstName + " " + customer?.lastName // Name
        customerInfoExt.setFirstname(customer?.firstName)
        customerInfoExt.setLastname(customer?.lastName)
        customerInfoExt.setSearchkey(customer?.searchKey)
        customerInfoExt.setAddress(customer?.address?.line1)
        customerInfoExt.setAddress2(customer?.address?.line2)
        customerInfoExt.setPcode(customer?.address?.postCode)
        customerInfoExt.setCity(customer?.address?.city)
        customerInfoExt.setCemail(customer?.emailAddress)
        customerInfoExt.setPhone1(customer?.telephone)
        return customerInfoExt
    }

    static Boolean hasCustomerInfoExtChanged (CustomerInfoExt existingCustomerInfoExt, CustomerInfoExt newCustomerInfoExt){
        // A missing existing record counts as changed, returning TRUE.
        if (!existingCustomerInfoExt) return Boolean.TRUE

        // Compares the fields that getCustomerInfoExt sets
        return ['name', 'firstname', 'lastname', 'searchkey', 'address', 'address2', 'pcode', 'city', 'cemail', 'phone1']
                .any { existingCustomerInfoExt[it] != newCustomerInfoExt[it] }
    }

    static Customer getCustomer(CustomerInfoExt customerInfoExt) {
        new Customer(
                id: customerInfoExt.id,
                firstName: customerInfoExt.firstname,
                lastName: customerInfoExt.lastname,
                searchKey: customerInfoExt.searchkey,
                emailAddress: customerInfoExt.cemail,
                telephone: customerInfoExt.phone1,
                address: new Address(line1: customerInfoExt.address, line2: customerInfoExt.address2,
                        postCode: customerInfoExt.pcode, city: customerInfoExt.city))
    }
}
