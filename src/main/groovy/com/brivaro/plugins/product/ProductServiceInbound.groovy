/*
 * Pulls the product catalogue from a remote HTTP endpoint and stores each product in the local
 * sales database. getProducts first checks that a subscriber is logged in, that the product API
 * flag is on, and that the subscription name matches the API mapping; otherwise it logs and
 * returns. It then fetches JSON with basic auth, parses it into Product objects, converts each
 * one, and inserts or updates it through a SaveProvider built from DataLogicSales.
 */
package com.brivaro.plugins.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mashape.unirest.http.Unirest
import com.brivaro.data.user.SaveProvider
import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.forms.DataLogicSales
import com.brivaro.pos.forms.JRootApp
import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Slf4j
@Component
class ProductServiceInbound {

    /**
     * The text after the colon is the default, used when the property is not configured.
     */
    @Value('${product.endpoint:https://api.till-service.example/product}')
    String productEndpoint

    /**
     * Defaults to false, so syncing runs only when the property is set to true.
     */
    @Value('${till.product-api:false}')
    boolean productApi

    @Autowired
    SecurityService securityService

    void getProducts(JRootApp jRootApp) {
        // The subscriber is stored in AppContext before any check, so it is set even when the
        // method returns early.
        AppContext.subscriber = securityService.getSubscriber()
        def subscriptionMapping = securityService.getSubscriptionMapping()
        if (!AppContext.subscriber) {
            log.debug("Subscriber not logged in")
            return
        } else if (!productApi) {
            log.debug("Product API not enabled")
            return
        } else if (AppContext.subscriber.subscription.name != subscriptionMapping.api) {
            log.info("${subscriptionMapping.api} subscription required")
            return
        }

        try {
            DataLogicSales dataLogicSales = jRootApp.getBean("com.brivaro.pos.forms.DataLogicSales")

            log.info("Request for products: {}", productEndpoint)
            def response = Unirest.get(productEndpoint)
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .header('Content-Type', 'application/json')
                    .asString()

            log.info("Response for products: {}", response.body)
            // The response body must be a JSON array of products.
            List<Product> products = new Gson().fromJson(response.body, new TypeToken<List<Product>>() {}.getType())
            // Insert products that are not known yet, update the others
            products.each { Product product ->
                def provider = new SaveProvider(
                        dataLogicSales.productCatUpdate,
                        dataLogicSales.productCatInsert,
                        dataLogicSales.productCatDelete)

                def productObjectInbound = ProductInfoExtConverter.getProductObject(product)
                log.info("productObjectInbound: " + new Gson().toJson(productObjectInbound))
                // Returning inside the closure skips only this product; the loop goes on with the
                // next one.
                if (!productObjectInbound) {
                    log.error("Unable to get product object")
                    return null
                }

                // The local lookup uses the remote product id, so that id decides between insert
                // and update.
                def existingProduct = dataLogicSales.getProductInfo(product.id)
                if (!existingProduct) {
                    log.info("Adding new product: ${new Gson().toJson(productObjectInbound)}")
                    def data = provider.insertData(productObjectInbound)
                    log.info("Product added: ${data.toString()}")
                    return null
                } else if (existingProduct) {
                    log.info("Update existing product: ${new Gson().toJson(existingProduct)}")
                    def data = provider.updateData(productObjectInbound)
                    log.info("Updated existing product: ${data.toString()}")
                    return null
                }
            }
        } catch (Exception e) {
            // Because the try wraps the whole loop, one failing product stops all the products
            // after it.
            log.error("Error with processing Product: ${e.message}")
        }
    }
}
