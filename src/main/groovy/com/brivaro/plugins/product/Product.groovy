/*
 * Product catalogue record holding pricing, stock, tax, supplier and display fields.
 */
package com.brivaro.plugins.product

import groovy.transform.EqualsAndHashCode

/**
 * Generated equals and hashCode compare all properties, so field-for-field copies count as equal.
 */
@EqualsAndHashCode
class Product {
    String id
    String name
    String reference
    String barcode
    String barcodeType
    Double sellPrice
    Double buyPrice
    String category
    String tax
    Double stockCost
    Double stockVolume
    Double stockUnits
    String supplier
    String printer
    String uom
    Boolean visible
}
