/*
 * Saves a batch of products into the sales data layer, inserting the ones not yet stored and
 * updating those that are. Each product is converted by ProductInfoExtConverter, looked up by its
 * local id, and written through a SaveProvider built from the sales catalogue
 * statements. A failure on one product is logged and skipped, so the rest of the batch still runs.
 */
package com.brivaro.plugins.product

import com.brivaro.data.user.SaveProvider
import com.brivaro.plugins.common.AppContext
import com.brivaro.pos.forms.DataLogicSales
import groovy.util.logging.Slf4j

@Slf4j
class ProductService {

    ProductService() {}
    /**
     * This is resolved when the service is constructed, so AppContext.jRootApp must already be set
     * by then.
     */
    DataLogicSales dataLogicSales = AppContext.jRootApp.getBean("com.brivaro.pos.forms.DataLogicSales")

    Boolean saveProducts(List<Product> products) {
        products.each {Product product ->
            try {
                if (!product || !product.name) {
                    log.error("Product is null")
                    // This return only leaves the closure for this product, so the loop moves on
                    // to the next one.
                    return
                }
                log.info("Processing product: ${product?.name}")
                def provider = new SaveProvider(
                        dataLogicSales.productCatUpdate,
                        dataLogicSales.productCatInsert,
                        dataLogicSales.productCatDelete)

                def productObjectInbound = new ProductInfoExtConverter().getProductObject(product)
                if (!productObjectInbound) {
                    log.error("Unable to get product object")
                    return
                }

                // Looked up by the local id, which is what the product is stored under
                def existingProduct = dataLogicSales.getProductInfo(product.id)
                if (!existingProduct) {
                    log.info("Adding new product: ${productObjectInbound.toString()}")
                    def data = provider.insertData(productObjectInbound)
                    log.info("Product Added? ${data.toString()}")
                }
                if (existingProduct) {
                    log.info("Update existing product: ${existingProduct.toString()}")
                    def data = provider.updateData(productObjectInbound)
                    log.info("Product Updated? ${data.toString()}")
                }
            } catch (Exception e) {
                log.error("Error saving product $product.name: $e.message", e)
            }
        }
        // Returns true even when some products failed, so those failures show only in the log.
        return true
    }
}
