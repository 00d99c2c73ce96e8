/*
 * Builds INSERT and UPDATE SQL from an object's Groovy metaClass properties, binds that object's
 * values to a PreparedStatement, and reads result columns by property name. The builders and
 * setSqlVariables keep only properties with Groovy-truthy values, so null, 0, 0.0, false and empty
 * strings are left out, and all walk properties in the same metaClass order. A generated statement
 * should be bound from the same unchanged object so placeholders and values line up; an update
 * statement is bound with its key, whose value goes last, to the WHERE placeholder.
 */
package com.brivaro.plugins.common

import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Helper utility for DB
 */
public class DBUtil {

    /**
     * Reads the column named after the property; wrapper types use the primitive getters, so a SQL
     * NULL comes back as 0 or 0.0, and any type not listed yields null.
     */
    public static def getValueFromResultSet(ResultSet resultSet, MetaProperty metaProperty) {
        switch (metaProperty.type) {
            case String:
                return resultSet.getString(metaProperty.name)
            case double:
                return resultSet.getDouble(metaProperty.name)
            case Double:
                return resultSet.getDouble(metaProperty.name)
            case int:
                return resultSet.getInt(metaProperty.name)
            case Integer:
                return resultSet.getInt(metaProperty.name)
            case boolean:
                return resultSet.getBoolean(metaProperty.name)
            default:
                return null
        }
    }

    public static void setSqlVariables(PreparedStatement preparedStatement, def object, String updateKey = null) {
        Integer index = 1

        object.metaClass.properties.each { metaProperty ->
            def value = object.metaClass.getProperty(object, metaProperty.name)

            // A truthy test, not a null test: a count of 0 or a flag of false is skipped here just
            // as the generators skip it.
            if (value && metaProperty.name != updateKey) {
                switch (metaProperty.type) {
                    case String:
                        preparedStatement.setString(index, value as String)
                        break
                    case double:
                        preparedStatement.setDouble(index, value as double)
                        break
                    case int:
                        preparedStatement.setInt(index, value as int)
                        break
                    case boolean:
                        preparedStatement.setBoolean(index, value as boolean)
                        break
                    default:
                        preparedStatement.setObject(index, value)
                        break
                }

                // Only properties present in the generated statement take a placeholder
                index++
            }
        }
        if (updateKey) {
            preparedStatement.setObject(index, object.metaClass.getProperty(object, updateKey))
        }
    }

    /**
     * Generates the insert statement from an object.
     * @param object The object mapped to the insert sql variables
     * @param tableName The table name
     * @return The insert statement
     */
    public static String generateInsertStatement(def object, String tableName) {
        // If a and b are the only truthy properties, table t gives "INSERT INTO t(a,b) VALUES
        // (?,?)".
        def sql = "INSERT INTO $tableName("
        def numberOfVars = 0

        object.metaClass.properties.each { metaProperty ->
            def value = object.metaClass.getProperty(object, metaProperty.name)

            if (value) {
                sql += "${metaProperty.name},"
                numberOfVars++
            }
        }

        // Drops the trailing comma; with no truthy properties '?,' * 0 is empty and removeLastChar
        // then throws on it.
        sql = removeLastChar(sql)

        sql += ") VALUES (${removeLastChar('?,' * numberOfVars)})"

        return sql
    }

    /**
     * Generates the update statement for a class
     * @param object The object mapped to the update sql variables
     * @param tableName The table name
     * @param updateKey The field used in the where clause
     * @return The update statement
     */
    public static String generateUpdateStatement(def object, String tableName, String updateKey) {
        def sql = "UPDATE $tableName SET "

        object.metaClass.properties.each { metaProperty ->
            def value = object.metaClass.getProperty(object, metaProperty.name)

            if (value) {
                sql += "${metaProperty.name} = ?,"
            }
        }

        // Removes the key's assignment so it appears only in the WHERE clause; this matches the
        // literal text "key = ?,", so it does nothing when the key's value was falsy and never
        // added.
        sql = sql.replace("$updateKey = ?,", '')
        sql = removeLastChar(sql)

        sql += " WHERE $updateKey = ?"

        return sql
    }

    private static String removeLastChar(String string, int index) {
        return string.substring(0, string.length() - index)
    }

    private static String removeLastChar(String string) {
        return removeLastChar(string, 1)
    }
}
