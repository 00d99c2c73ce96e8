/*
 * Converts between the POS product bean and the plugin Product in both directions. Each direction
 * copies the same five fields: name, reference, code/barcode, code type and selling price. If
 * construction throws, the method logs the error and returns null instead of propagating the
 * exception.
 */
package com.brivaro.plugins.product

import com.brivaro.pos.ticket.ProductInfoExt

import groovy.util.logging.Slf4j
import org.springframework.stereotype.Component

@Slf4j
@Component
class ProductConverter {
    /**
     * Safe navigation means a null argument still gives a Product whose fields are all null, not a
     * null result.
     */
    Product toProduct(ProductInfoExt productInfoExt) {
        try{
            return new Product(
                    name: productInfoExt?.name,
                    reference: productInfoExt?.reference,
                    barcode: productInfoExt?.code,
                    barcodeType: productInfoExt?.codetype,
                    sellPrice: productInfoExt?.priceSell
            )
        } catch(Exception e) {
            log.error("Unable to to convert brivaRo ProductInfoExt to a plugins Product: {}", e)
            return null
        }
    }

    ProductInfoExt fromProduct(Product product) {
        try {
            def brivaRoProduct = new ProductInfoExt()
            brivaRoProduct.setName(product?.name)
            brivaRoProduct.setReference(product?.reference)
            brivaRoProduct.setCode(product?.barcode)
            brivaRoProduct.setCodetype(product?.barcodeType)
            // By Groovy truth, both a null and a zero selling price store 0.
            brivaRoProduct.setPriceSell(product?.sellPrice ?: 0)
            return brivaRoProduct

        } catch (Exception e) {
            log.error("Unable to to convert plugins Product to  brivaRo ProductInfoExt: {}", e.toString())
            return null
        }
    }
}
