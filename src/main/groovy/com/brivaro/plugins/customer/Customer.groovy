/*
 * Customer holds a customer's identifiers, contact details, address, devices and account settings
 * as plain Groovy properties, with no behaviour of its own.
 */
package com.brivaro.plugins.customer

import com.brivaro.plugins.address.Address
import com.brivaro.plugins.device.Device
import groovy.transform.EqualsAndHashCode

/**
 * Equality and hash use every property, including address and devices, so changing any field
 * alters the hash of a Customer already held in a hash-based collection.
 */
@EqualsAndHashCode
class Customer {

    String id
    String accountId
    Long subscriberId

    String firstName
    String lastName
    String emailAddress
    String telephone
    String telephone2
    String mobile
    String userName

    Address address
    Set<Device> devices

    String card
    Double maxDebt
    Double discount
    String searchKey
    String notes
    Boolean visible
    Boolean vip
}
