/*
 * Stand-in for the point-of-sale host's ticket line, which is not here: plain fields only.
 */
package com.brivaro.pos.ticket

class TicketLineInfo {
    String productName
    String taxId
    String attributes
    Integer multiply
    Double price
    TaxInfo tax

    TicketLineInfo(String productName, String taxId, String attributes, Integer multiply, Double price, TaxInfo tax) {
        this.productName = productName
        this.taxId = taxId
        this.attributes = attributes
        this.multiply = multiply
        this.price = price
        this.tax = tax
    }
}
