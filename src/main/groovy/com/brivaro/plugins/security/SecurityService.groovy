/*
 * Holds credentials injected from properties, with the password kept encrypted in its field and
 * decrypted through Jasypt only when read. Login state is just whether both values are set. Logout
 * writes blank values back through PropertiesUtil. getSubscriber sends the decrypted credentials
 * as basic auth to the admin URL and maps the JSON reply with Gson. Static helpers build a
 * per-minute MD5 token.
 */
package com.brivaro.plugins.security

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.subscriber.Subscriber
import com.brivaro.plugins.subscription.SubscriptionMapping

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javax.xml.bind.DatatypeConverter

import org.jasypt.util.text.BasicTextEncryptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import groovy.util.logging.Slf4j

@Component
@Slf4j
class SecurityService {
    /**
     * The SpEL default leaves the field null when the property is absent, so the login checks
     * treat it as logged out.
     */
    @Value('${name:#{null}}')
    String userName

    @Value('${password:#{null}}')
    private String userPassword

    @Autowired
    URLContext urlContext

    /**
     * The field must hold text produced by encrypt, or decryption fails here.
     */
    String getUserPassword() {
        decrypt(userPassword)
    }

    Boolean isLoggedIn() {
        boolean loggedIn = userName && userPassword && (!userPassword.isEmpty() && !userPassword.isEmpty())
        log.info("Logged in: " + loggedIn)
        loggedIn
    }

    /**
     * Only the persisted properties are blanked; the in-memory fields keep their current values.
     */
    void logout() {
        def prop = new Properties()
        prop.setProperty("name", "")
        prop.setProperty("password", "")
        PropertiesUtil.saveProperties(prop)
    }

    /**
     * No credentials are sent and the status is not checked, so any body is handed to Gson.
     */
    SubscriptionMapping getSubscriptionMapping() {
        def response = Unirest.get("${urlContext.adminUrl}/subscriptions")
                .asString()

        new Gson().fromJson(response.body, SubscriptionMapping)
    }

    /**
     * Returns null both for unset credentials and for any failure, so callers cannot tell these
     * cases apart.
     */
    Subscriber getSubscriber() {
        if (!userName || !userPassword) {
            log.debug("Not logged in")
            return null
        }

        try {

            def subscriberJson = Unirest.get("${urlContext.adminUrl}/authenticate")
                    .basicAuth(userName, decrypt(userPassword))
                    .asString()
                    .getBody()

            def subscriber = new Gson().fromJson(subscriberJson, Subscriber)
            log.debug(subscriberJson)

            // Gson yields null for an empty body, which lands in the error branch.
            if (subscriber) {
                return subscriber
            } else {
                log.error("Unable to login")
                return null
            }
        } catch (Exception e) {
            log.error("Unable to login: ${e.message}")
            return null
        }
    }

    // MD5 hash of the current GMT time, to the minute
    static def getToken() {
        // Two calls within the same GMT minute give the same 32-character hex token.
        def date = getCurrentDate()
        getMD5(date)
    }

    private static String getCurrentDate(String timezone = "GMT") {
        def instant = Instant.now()
        def zoneId = ZoneId.of(timezone)
        def zdt = instant.atZone(zoneId)

        // Seconds are dropped, so the token changes only at each minute boundary.
        def fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        fmt.format(zdt)
    }

    private static String getMD5(String value) throws NoSuchAlgorithmException, IOException {
        def md = MessageDigest.getInstance("MD5")
        md.update(value.getBytes())
        def digest = md.digest()
        // A 16-byte MD5 digest prints as 32 hex characters.
        def myChecksum = DatatypeConverter.printHexBinary(digest).toUpperCase()
        myChecksum
    }

    /**
     * Each call builds a fresh encryptor with the same password as decrypt, so their outputs
     * round-trip.
     */
    static String encrypt(String text) {
        def textEncryptor = new BasicTextEncryptor()
        textEncryptor.setPassword("<encryption-password>")
        textEncryptor.encrypt(text)
    }

    private String decrypt(String text) {
        def textEncryptor = new BasicTextEncryptor()
        textEncryptor.setPassword("<encryption-password>")
        textEncryptor.decrypt(text)
    }

    /**
     * Stores the value unchanged, so callers should pass text from encrypt.
     */
    void setUserPassword(String userPassword) {
        this.userPassword = userPassword
    }

}
