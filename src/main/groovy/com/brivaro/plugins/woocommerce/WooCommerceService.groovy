/*
 * Syncs products, customers and plugin configuration between this application and a WooCommerce
 * endpoint whose base address comes from URLContext. Every request uses HTTP basic authentication
 * with credentials read from SecurityService at call time. Fetched JSON arrays are parsed with
 * Gson and handed to the product or customer service for saving. Failures are logged and reported
 * as false or null rather than thrown.
 */
package com.brivaro.plugins.woocommerce

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mashape.unirest.http.Unirest
import com.brivaro.plugins.config.URLContext
import com.brivaro.plugins.customer.Customer
import com.brivaro.plugins.customer.CustomerService
import com.brivaro.plugins.product.Product
import com.brivaro.plugins.product.ProductService
import com.brivaro.plugins.security.SecurityService

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@Slf4j
class WooCommerceService {

    @Autowired
    URLContext urlContext

    @Autowired
    SecurityService securityService

    /**
     * Replaced with a fresh ProductService on each getAllProducts call, so it holds no state
     * between calls.
     */
    ProductService productService
    CustomerService customerService

    Boolean getAllProducts(){

        productService= new ProductService()

        try {

            def response = Unirest.get("${urlContext.wooCommerceUrl}/products")
                    .header("Content-Type", "application/json")
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .asString()
            log.info("Response status: ${response.status}, body: ${response.body}")
            // Returning before parsing means an error body is never read as a product list.
            if (response.status != 200){
                log.error("Failed to get products from WooCommerce: ${response.status}")
                return false
            }
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Product objects instead of maps.
            List<Product> products = new Gson().fromJson(response.body, new TypeToken<List<Product>>() {}.getType())
            // The method's result is whatever saveProducts reports.
            return productService.saveProducts(products)

        } catch (Exception e) {
            log.error("Unable to get WooCommerce Products: ${e.message}")
            return false
        }

    }

    Boolean getAllCustomers(){
        try {

            def response = Unirest.get("${urlContext.wooCommerceUrl}/customers")
                    .header("Content-Type", "application/json")
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .asString()
            log.info("Response status: ${response.status}, body: ${response.body}")
            // As for products, an error body is never read as a customer list.
            if (response.status != 200){
                log.error("Failed to get customers from WooCommerce: ${response.status}")
                return false
            }
            List<Customer> customers = new Gson().fromJson(response.body, new TypeToken<List<Customer>>() {}.getType())
            return new CustomerService().saveCustomers(customers)

        } catch (Exception e) {
            log.error("Unable to get WooCommerce Customers: ${e.message}")
            return false
        }

    }

    Boolean saveWooCommerceConfiguration(WooCommerceConfiguration wooCommerceConfiguration){

        try{
            def httpResponse = Unirest.post("${urlContext.wooCommerceUrl}/configuration")
                    .header("Content-Type", "application/json")
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .body(new Gson().toJson(wooCommerceConfiguration))
                    .asString()

            // Only status 200 counts as success; any other status, such as 201, yields false.
            return httpResponse.status == 200
        } catch(Exception e){
            log.error("Unable to save WooCommerce Config: ${e.message}")
            return false
        }

    }

    WooCommerceConfiguration getWooCommerceConfiguration(){
        WooCommerceConfiguration wooCommerceConfiguration = null
        try{
            def configurationJson = Unirest.get("${urlContext.wooCommerceUrl}/configuration")
                    .basicAuth(securityService.userName, securityService.userPassword)
                    .asString()
                    ?.getBody()
            // By Groovy truth, a null or empty body skips parsing and leaves the result null.
            if(configurationJson){
                wooCommerceConfiguration = new Gson().fromJson(configurationJson, WooCommerceConfiguration)
            }

        } catch (Exception e) {
            // On any exception the method still returns null, or a value parsed before the
            // failure.
            log.error("unable to marshal wooCommerceConfig: ${e.message}")
        }
        return wooCommerceConfiguration
    }

}
