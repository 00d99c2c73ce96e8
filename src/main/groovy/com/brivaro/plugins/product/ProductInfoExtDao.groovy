/*
 * Reads and writes POS product rows through JDBC, taking a connection from the injected datasource
 * configuration on every call. Lookups build a bean from the first matching row by copying column
 * values onto its properties. Update generates its SQL from the bean, keyed on reference. Delete
 * first looks the product up by reference to find the id it removes.
 */
package com.brivaro.plugins.product

import com.brivaro.plugins.common.DBUtil
import com.brivaro.plugins.config.DatasourceConfig
import com.brivaro.pos.ticket.ProductInfoExt

import java.sql.ResultSet

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ProductInfoExtDao {

    @Autowired
    DatasourceConfig datasourceConfig

    /**
     * Returns null when no row has the given reference.
     */
    ProductInfoExt getProductInfoExt(String reference) {
        def connection = datasourceConfig.connection()
        try {
            def preparedStatement = connection.prepareStatement(
                    'SELECT * FROM products WHERE reference = ?'
            )
            preparedStatement.setString(1, reference)
            def resultSet = preparedStatement.executeQuery()
            return getProductInfoExtFromResultSet(resultSet)
        } finally {
            // Closing the connection also closes its statement and result set
            connection.close()
        }
    }

    ProductInfoExt createProductInfoExt(ProductInfoExt productInfoExt) {
        def existingProductInfoThatHasBeenDeleted = getProductInfoExt(productInfoExt?.reference)
        def connection = datasourceConfig.connection()
        try {
            if(existingProductInfoThatHasBeenDeleted) {
                def insertStatement = 'INSERT INTO products_cat(product) VALUES (?)'
                def preparedStatement = connection.prepareStatement(
                        insertStatement
                )
                preparedStatement.setString(1, existingProductInfoThatHasBeenDeleted.getID())
                preparedStatement.executeUpdate()
            } else {
                def insertStatement = DBUtil.generateInsertStatement(productInfoExt, "products")
                def preparedStatement = connection.prepareStatement(
                        insertStatement
                )
                DBUtil.setSqlVariables(preparedStatement, productInfoExt)
                preparedStatement.executeUpdate()
            }
        } finally {
            connection.close()
        }
        return productInfoExt

    }


    ProductInfoExt updateProductInfoExt(ProductInfoExt productInfoExt) {
        def connection = datasourceConfig.connection()
        try {
            // The generated statement is keyed on the reference column, so the bean's reference
            // selects the row to change. The column list and the bound values both come from this
            // same bean, with the reference bound last.
            def updateStatement = DBUtil.generateUpdateStatement(productInfoExt, "products", "reference")
            def preparedStatement = connection.prepareStatement(
                    updateStatement
            )
            DBUtil.setSqlVariables(preparedStatement, productInfoExt, "reference")
            preparedStatement.executeUpdate()
        } finally {
            connection.close()
        }
        return productInfoExt

    }

    Boolean deleteProductInfoExt(ProductInfoExt productInfoExt) {
        // A row with this reference must exist, otherwise the null lookup makes getID throw before
        // any delete runs.
        def existingProductInfoExt = getProductInfoExt(productInfoExt.reference)
        def connection = datasourceConfig.connection()
        try {
            def deleteStatement = 'DELETE FROM products WHERE id = ?'
            def preparedStatement = connection.prepareStatement(
                    deleteStatement
            )
            preparedStatement.setString(1, existingProductInfoExt.getID())
            // The returned Boolean is JDBC execute's flag for whether a result set was produced, not
            // a count of deleted rows.
            return preparedStatement.execute()
        } finally {
            connection.close()
        }
    }

    private ProductInfoExt getProductInfoExtFromResultSet(ResultSet resultSet) {
        ProductInfoExt productInfoExt = null

        // Only the first matching row is read; any further rows with the same reference are
        // ignored.
        if(resultSet.next()) {
            productInfoExt = new ProductInfoExt()
            // Copy every non-empty column value onto the matching bean property
            productInfoExt.metaClass.properties.each {
                def value = DBUtil.getValueFromResultSet(resultSet, it)
                // A column holding 0, false or an empty string leaves the property at the bean's
                // default rather than setting it.
                if(value) {
                    productInfoExt.metaClass.setProperty(productInfoExt, it.name, value)
                }
            }
        }
        return productInfoExt
    }
}
