/*
 * Describes a Teya store: its id, name and nested terminal list.
 */
package com.brivaro.plugins.payment.teya

class Store {
    String id
    String name
    Terminals terminals
}
