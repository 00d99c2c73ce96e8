/*
 * Stand-in for the point-of-sale host's customer record, which is not here: plain fields only.
 */
package com.brivaro.pos.customers

class CustomerInfoExt {
    String id
    String name
    String firstname
    String lastname
    String searchkey
    String address
    String address2
    String pcode
    String city
    String cemail
    String phone1

    CustomerInfoExt(String id) {
        this.id = id
    }
}
