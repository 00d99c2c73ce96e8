/*
 * Test helper: one stand-in server for all specs, on a free loopback port, and the sample settings
 * pointed at it in the test home (surefire sets user.home to target/test-home).
 */
package com.brivaro.plugins

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.security.SecurityService
import com.brivaro.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import javafx.application.Platform
import spock.lang.Specification
import spock.util.concurrent.PollingConditions

import java.awt.Window
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

abstract class StandInSpec extends Specification {

    static final String DEVICE = 'till-1'
    static HttpServer server = StandInServer.start(0)
    static String base = "http://127.0.0.1:${server.address.port}"
    PollingConditions conditions = new PollingConditions(timeout: 30)

    /** Sample settings pointed at the test server, logged in as the demo subscriber, plus the given ones. */
    static void settings(Map extra = [:]) {
        def file = new File(PropertiesUtil.PROPERTIES_FILE)
        file.parentFile.mkdirs()
        file.text = new File('stubs/unicentaopos.properties').text.replace('http://127.0.0.1:8089', base)
        PropertiesUtil.saveProperties(([name: 'demo@example.com', password: SecurityService.encrypt('demo')] + extra) as Properties)
    }

    /** Only tests make the demo subscriber's plan the paid API plan. */
    static void paid(boolean paid) {
        StandInServer.subscribers['demo@example.com'].subscription.name = paid ? 'API' : 'Basic'
    }

    /** Runs the action on the JavaFX thread, as a click does, and gives its result. */
    static def fx(Closure action) {
        def result = new CompletableFuture()
        Platform.runLater { try { result.complete(action()) } catch (Throwable e) { result.completeExceptionally(e) } }
        result.get(20, TimeUnit.SECONDS)
    }

    def setup() {
        paid(false)
        AppContext.subscriber = null
        AppContext.requestScreen = null
    }

    def cleanup() {
        Window.windows*.dispose()
    }
}
