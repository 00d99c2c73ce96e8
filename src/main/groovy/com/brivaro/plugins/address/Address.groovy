/*
 * Holds a named postal address; equality and hashing compare every property, the id included.
 */
package com.brivaro.plugins.address

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class Address {

    Long id
    String name
    String line1
    String line2
    String city
    String postCode
    String country

}
