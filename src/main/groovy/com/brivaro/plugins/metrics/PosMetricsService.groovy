/*
 * Fills the given Metrics with the host's country, the configured subscriber name and the OS name,
 * then posts it as JSON with the security token to the admin server's pos-metrics endpoint,
 * logging instead of rethrowing any failure.
 */
package com.brivaro.plugins.metrics

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.security.SecurityService

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class PosMetricsService {

    /**
     * Takes the "name" property, or null when that property is absent.
     */
    @Value('${name:#{null}}')
    String subscriber

    @Autowired
    URLContext urlContext

    void postMetrics(Metrics metrics) {
        try {
            // Country name shown in the default locale, e.g. "United States" for en_US; empty when
            // the locale has no country.
            metrics.location = Locale.getDefault().getDisplayCountry()
            metrics.subscriber = subscriber
            metrics.osName = System.getProperty("os.name")
            Unirest.post("${urlContext.adminUrl}/pos-metrics")
                    .header("token", SecurityService.token)
                    .body(new Gson().toJson(metrics))
                    .asString()
        } catch(Exception e) {
            // Any exception stops here, so callers never see a failed post.
            log.error("Cannot send stats: " + e.getMessage())
        }
    }
}
