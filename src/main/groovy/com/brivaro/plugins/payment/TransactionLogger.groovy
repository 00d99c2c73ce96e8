/*
 * Sends one payment record to a remote endpoint on its own thread. Callers must call initialise
 * before start, because run reads the fields it sets.
 */
package com.brivaro.plugins.payment

import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.security.SecurityService
import groovy.util.logging.Slf4j

/**
 * Log the payment.
 */
@Slf4j
class TransactionLogger extends Thread {

    String url
    String provider
    Double amount
    String subscriber

    /**
     * Perform initialisation
     * @param url location to send the log to
     * @param provider card service provider
     * @param amount transaction amount
     * @param subscriber card to identify the transaction
     */
    void initialise(String url, String provider, Double amount, String subscriber) {
        this.url = url
        this.provider = provider
        this.amount = amount
        this.subscriber = subscriber
    }

    /**
     * Log with the cardservice
     */
    @Override
    void run() {
        try {
            // Values go as query-string parameters on a bodiless POST; the response is discarded,
            // so an error status goes unreported.
            Unirest.post(url)
                .header('token', SecurityService.token)
                .queryString('cardServiceProvider', provider)
                .queryString('amount', amount)
                .queryString('subscriber', subscriber)
                .asString()
        } catch (e) {
            // Catching here stops a network failure from ending the thread uncaught; the caller
            // still gets no signal.
            log.error 'Cannot send transaction: ' + e.getMessage()
        }
    }

}
