/*
 * Holds the admin, sales, reset-password and signup addresses. Each one is read from its property,
 * or falls back to the default shown when the property is absent.
 */
package com.brivaro.plugins.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class URLContext {
    @Value('${admin-url:https://api.vendor.example/admin}')
    String adminUrl
    @Value('${sales-url:https://api.vendor.example/sales}')
    String salesUrl
    @Value('${reset-password-url:https://www.vendor.example/lostpassword/}')
    String resetPasswordUrl
    @Value('${signup-url:https://www.vendor.example/apply/}')
    String signupUrl
    @Value('${woocommerce-url:https://api.vendor.example/woocommerce}')
    String wooCommerceUrl
}
