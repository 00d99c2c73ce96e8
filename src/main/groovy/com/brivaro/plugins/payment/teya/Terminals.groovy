/*
 * Wraps a store's Teya terminals under a single terminals field.
 */
package com.brivaro.plugins.payment.teya

class Terminals {
    List<Terminal> terminals
}
