/*
 * Reads and updates settings kept in a properties file in the user's home directory.
 * saveProperties merges the given entries into the file's current contents and rewrites it whole,
 * keeping keys it was not given, while getPropertyValue reloads the file on each call.
 */
package com.brivaro.plugins.common

import groovy.util.logging.Slf4j
import org.springframework.util.DefaultPropertiesPersister

@Slf4j
class PropertiesUtil {

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    static def PROPERTIES_FILE = System.getProperty("user.home") + "/unicentaopos.properties"

    static def saveProperties(Properties properties) {
        log.info("saving properties")
        def file = new File(PROPERTIES_FILE)
        // An empty file is created first so that the load below has something to read.
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            InputStream inputStream = new FileInputStream(PROPERTIES_FILE)
            def props = new Properties()
            inputStream.withCloseable { props.load(it) }
            properties.each {
                // Keys and values are converted with as String, and a given key replaces any
                // existing value under the same key.
                props.setProperty(it.key as String, it.value as String)
            }
            return new FileOutputStream(file).withCloseable {
                new DefaultPropertiesPersister().store(props, it, "brivaRo oPOS. Configuration file.")
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no exception.
            log.error("Error saving properties: " + e.message)
        }

    }

    static String getPropertyValue(String property) {
        try {
            InputStream inputStream = new FileInputStream(PROPERTIES_FILE)
            def props = new Properties()
            inputStream.withCloseable { props.load(it) }
            return props.getProperty(property)
        } catch (Exception e) {
            log.error("Error getting properties: " + e.message)
            // Null also results when the key is absent.
            return null
        }
    }
}
