/*
 * Five string properties describing subscriber, version, device, location and operating system
 * name.
 */
package com.brivaro.plugins.metrics

class Metrics {
    String subscriber
    String brivaRoVersion
    String device
    String location
    String osName
}
