/*
 * Stand-in for the point-of-sale host's tax record, which is not here: plain fields only.
 */
package com.brivaro.pos.ticket

class TaxInfo {
    String id
    String name
    Double rate
}
