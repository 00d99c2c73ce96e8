/*
 * Declares the single method plugins use to obtain a JDBC connection.
 */
package com.brivaro.plugins.config

import java.sql.Connection

/**
 * Handle standard jdbc connections
 */
interface DatasourceConfig {

    Connection connection()
}
