/*
 * Sends product changes from the point-of-sale to a remote HTTP endpoint set by the
 * product.endpoint property. fireProductEvent turns the event name into a request: created and
 * updated products are converted with productConverter and sent as a JSON body by POST or PUT,
 * while deleted products are identified only by their reference. Every request carries basic-auth
 * credentials from securityService and the device as a query parameter. The response body is
 * parsed back into a Product with Gson.
 */
package com.brivaro.plugins.product

import com.google.gson.Gson
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.event.Event
import com.brivaro.plugins.security.SecurityService
import com.brivaro.pos.ticket.ProductInfoExt

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
@Slf4j
class ProductServiceOutbound {

    @Value('${product.endpoint}')
    String productEndpoint

    @Autowired
    SecurityService securityService

    @Autowired
    ProductConverter productConverter

    /**
     * Returns whatever Product the server sends back, and throws a plain Exception for any event
     * name other than the three handled here.
     */
    Product fireProductEvent(ProductInfoExt productInfoExt, String event, String device) {
        switch (event) {
            case Event.CREATED:
                return createProduct(productConverter.toProduct(productInfoExt), device)
            case Event.UPDATED:
                return updateProduct(productConverter.toProduct(productInfoExt), device)
            case Event.DELETED:
                // Deletion needs no conversion, because only the product reference is sent, as the
                // sku query parameter.
                return deleteProduct(productInfoExt.reference, device)
            default:
                throw new Exception("No event found for product-outbound-service ")
        }
    }

    private Product createProduct(Product product, String device) {
        log.info("Create (POST) Product Request: {}", "${productEndpoint}?device=${device}")
        // The endpoint is rebuilt per call, so the device is always the first query parameter.
        def response = Unirest.post("${productEndpoint}?device=${device}")
                .basicAuth(securityService.userName, securityService.userPassword)
                .header("Content-Type", "application/json")
                .body(new Gson().toJson(product))
                .asString()
        log.info("Create Product Response: {}", response.body)
        // The body is parsed without checking the HTTP status, so an error body is also handed to
        // Gson; an empty body gives null.
        return new Gson().fromJson(response.body, Product.class)
    }

    private Product updateProduct(Product product, String device) {
        log.info("Update (PUT) Product Request: {}", "${productEndpoint}?device=${device}")
        def response = Unirest.put("${productEndpoint}?device=${device}")
                .basicAuth(securityService.userName, securityService.userPassword)
                .header("Content-Type", "application/json")
                .body(new Gson().toJson(product))
                .asString()
        log.info("Update Product Response: {}", response.body)
        return new Gson().fromJson(response.body, Product.class)
    }

    private Product deleteProduct(String sku, String device) {
        log.info("Delete (DELETE) Product Request: {}", "${productEndpoint}?device=${device}&sku=${sku}")
        // With device "till1" and sku "A B" the URL becomes the endpoint followed by
        // ?device=till1&sku=A+B, the sku encoded as a query value.
        def response = Unirest.delete("${productEndpoint}?device=${device}")
                .queryString("sku", sku)
                .basicAuth(securityService.userName, securityService.userPassword)
                .header("Content-Type", "application/json")
                .asString()
        log.info("Delete Product Response: {}", response.body)
        return new Gson().fromJson(response.body, Product.class)
    }
}
