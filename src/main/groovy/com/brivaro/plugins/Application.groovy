/*
 * Builds a Spring annotation context over the plugins package and exposes entry points that set
 * shared AppContext fields before opening a screen through ScreenUtil. Most entry points ask
 * SecurityService whether a user is logged in and, if not, show the Login screen instead of the
 * requested one. Instance methods share the memoized context, while main builds its own. Payment
 * entry points clear earlier results and set isProcessing before any screen opens.
 */
package com.brivaro.plugins

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.event.EventListener
import com.brivaro.plugins.event.EventRouter
import com.brivaro.plugins.metrics.Metrics
import com.brivaro.plugins.metrics.PosMetricsService
import com.brivaro.plugins.receipt.ReceiptService
import com.brivaro.plugins.screens.ScreenUtil
import com.brivaro.plugins.screens.Screens
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.forms.JRootApp

import groovy.transform.Memoized

import java.awt.Window

import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.PropertySource
import org.springframework.context.annotation.PropertySources

/**
 * The properties file in the user's home folder is optional; ignoreResourceNotFound lets the
 * context start without it.
 */
@Configuration
@ComponentScan('com.brivaro.plugins')
@PropertySources(
        @PropertySource(
                value = 'file:${user.home}/unicentaopos.properties',
                ignoreResourceNotFound = true))
class Application {

    // The Spring context is created once and reused for later calls
    @Memoized
    ApplicationContext getApplicationContext() {
        new AnnotationConfigApplicationContext(Application.class)
    }

    static void main(String[] args) {
        // Seeds AppContext with the same fields a payment launch sets, using a fixed amount of
        // 0.30, before any bean reads them.
        AppContext.requestScreen = Screens.Dashboard.name()
        AppContext.paymentAmount = 0.30
        AppContext.isProcessing = true
        AppContext.paymentResult = null
        // A static method has no instance, so main creates its own context rather than using the
        // memoized one.
        def ctx = new AnnotationConfigApplicationContext(Application.class)
        if (ctx.getBean(SecurityService).loggedIn){
            ctx.getBean(ScreenUtil).initAndShowGUI(AppContext.requestScreen, null)
        } else {
            // requestScreen still holds Dashboard here, so the requested screen stays recorded
            // while Login is shown.
            ctx.getBean(ScreenUtil).initAndShowGUI(Screens.Login.name(), null)
        }
    }

    /**
     * The window is passed straight through to ScreenUtil and may be null, as main passes.
     */
    void initScreen(String screen, Window window) {
        if(applicationContext.getBean(SecurityService).loggedIn) {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(screen,
                    window)
        } else {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(Screens.Login.name(),
                    window)
        }
    }

    /**
     * Unlike the screen entry points, this skips the login check and delegates directly.
     */
    void postMetrics(Metrics metrics) {
        applicationContext.getBean(PosMetricsService).postMetrics(metrics)
    }

    void sendReceipt(def ticket, String xmlTemplate, Window window) {
        // Set before the login check, so the Receipt request is recorded even when Login is shown
        // instead; ReceiptService is reached only when logged in.
        AppContext.requestScreen = Screens.Receipt.name()
        if(applicationContext.getBean(SecurityService).loggedIn) {
            applicationContext.getBean(ReceiptService).sendReceipt(ticket, xmlTemplate, window)
        } else {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(Screens.Login.name(),
                    window)
        }
    }

    /**
     * Clearing paymentResult and setting isProcessing before the screen opens means the screen
     * never sees a previous transaction's result.
     */
    void paymentSenseTransaction(Double amount, Window window) {
        AppContext.requestScreen = Screens.PaymentSense.name()
        AppContext.paymentAmount = amount
        AppContext.isProcessing = true
        AppContext.paymentResult = null
        if(applicationContext.getBean(SecurityService).loggedIn) {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(
                    AppContext.requestScreen,
                    window)
        } else {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(Screens.Login.name(),
                    window)
        }
    }

    void paymentSenseEOD(Window window) {
        AppContext.requestScreen = Screens.PaymentSenseEOD.name()
        if(applicationContext.getBean(SecurityService).loggedIn) {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(
                    AppContext.requestScreen,
                    window)
        } else {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(
                    Screens.Login.name(),
                    window)
        }
    }

    /**
     * gatewayPaymentId defaults to null, so a two-argument call also clears any id left from an
     * earlier Teya call, just as teyaPaymentResult is cleared.
     */
    void teyaTransaction(Double amount, Window window, String gatewayPaymentId = null) {
        AppContext.requestScreen = Screens.Teya.name()
        AppContext.paymentAmount = amount
        AppContext.isProcessing = true
        AppContext.paymentResult = null
        AppContext.teyaPaymentResult = null
        AppContext.teyaGatewayPaymentId = gatewayPaymentId

        if (applicationContext.getBean(SecurityService).loggedIn) {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(
                    AppContext.requestScreen,
                    window)
        } else {
            applicationContext.getBean(ScreenUtil).initAndShowGUI(
                    Screens.Login.name(),
                    window)
        }
    }

    void event(def object, String event, String device) {
        applicationContext.getBean(EventRouter).routeEvent(object, event, device)
    }

    void startEventListener(String device, JRootApp jRootApp) {
        // The device and jRootApp are passed as bean arguments; Spring uses such arguments only
        // when it creates a new instance of the bean.
        AppContext.jRootApp = jRootApp
        applicationContext.getBean(EventListener, device, jRootApp).start()
    }

}
