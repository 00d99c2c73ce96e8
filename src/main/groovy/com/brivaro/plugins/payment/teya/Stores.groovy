/*
 * Wraps a list of Teya stores under a single stores field.
 */
package com.brivaro.plugins.payment.teya

class Stores {
    List<Store> stores
}
