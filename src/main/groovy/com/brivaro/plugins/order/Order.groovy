/*
 * Plain holder of an order id, its list of products and a customer id.
 */
package com.brivaro.plugins.order

class Order {
    Integer id
    List<Product> products
    String customerId
    String tableName
}
