/*
 * Stand-in for the point-of-sale host's product record, which is not here: plain fields only.
 */
package com.brivaro.pos.ticket

class ProductInfoExt {
    String ID
    String reference
    String code
    String codetype
    String name
    Double priceSell
}
