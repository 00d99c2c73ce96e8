/*
 * Opens JDBC connections from Spring-injected settings. The password is decrypted with a key built
 * from the database user name. The URL is formed by appending the schema to the base URL. Any
 * failure while decrypting or connecting is logged, and `null` is returned instead of throwing.
 */
package com.brivaro.plugins.config

import com.brivaro.pos.util.AltEncrypter

import java.sql.Connection
import java.sql.DriverManager

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Handle standard jdbc connections
 */
@Component
@Slf4j
class DatasourceConfigJdbc implements DatasourceConfig {

    @Value('${db.user:#{null}}')
    String dbUser
    /**
     * Unlike the other settings, this one has no default.
     */
    @Value('${db.password}')
    String dbPassword

    @Value('${db.URL:#{null}}')
    String dbUrl
    @Value('${db.schema:#{null}}')
    String schema

    Connection connection() {
        try {
            def password = decrypt(dbUser, dbPassword)
            return DriverManager.getConnection(dbUrl + (schema ?: ''), dbUser, password)
        }
        catch (Exception e) {
            log.error("unable to connect to DB ${e.message}")
            // Callers must handle a `null` connection, because every exception ends up here.
            null
        }
    }

    // the stored password carries a 6 character prefix before the encrypted part
    private String decrypt(String key, String encryptedPassword)
    {
        // The key depends on `db.user`, so changing the user name breaks decryption of a stored
        // password.
        AltEncrypter cypher = new AltEncrypter("cypherkey"+key)
        // A password shorter than six characters makes `substring` throw; `connection()` catches
        // that and returns `null`.
        cypher.decrypt(encryptedPassword.substring(6))
    }
}
