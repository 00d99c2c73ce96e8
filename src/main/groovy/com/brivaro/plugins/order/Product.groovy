/*
 * Plain Groovy bean holding a product's id, name, pre-tax price, amount and tax.
 */
package com.brivaro.plugins.order

/**
 * Define a product
 */
class Product {

    String id
    String name
    Double priceExcludingTax
    Integer amount
    Double tax

}
