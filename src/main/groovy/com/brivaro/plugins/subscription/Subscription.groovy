/*
 * Id and name pair whose equality and hash use both fields.
 */
package com.brivaro.plugins.subscription

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class Subscription {
    Integer id
    String name
}
