/*
 * Holds a subscriber's WooCommerce domain and keys; equality compares all fields.
 */
package com.brivaro.plugins.woocommerce

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class WooCommerceConfiguration {
    Long id

    Long subscriberId

    String domain

    String secret

    String consumerKey

    String consumerSecret
}
