/*
 * Plain data holder pairing a device id and name with an event string.
 */
package com.brivaro.plugins.device

class Device {
    Long id
    String name
    String event
}
