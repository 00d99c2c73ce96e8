/*
 * Flattens a plugin Product into a 32-slot positional Object array. Slots the Product does not
 * supply are filled with null, false or fixed defaults. Only the index carries meaning, so moving
 * a value to another slot changes what it represents.
 */
package com.brivaro.plugins.product

class ProductInfoExtConverter {
    static Object getProductObject(Product product) {
        Object[] productObject = new Object[32]
        productObject[0] = product.getId()
        // A null or empty reference becomes an empty string. The barcode slot below falls back to
        // the raw reference, so a null barcode with reference "A1" stores "A1".
        productObject[1] = product.getReference()?: ""
        productObject[2] = product.getBarcode() ?: product.getReference()
        productObject[3] = product.getBarcodeType()
        productObject[4] = product.getName()
        productObject[5] = product.getBuyPrice().toDouble()
        productObject[6] = product.getSellPrice().toDouble()
        // Category and tax default to "000" when they are null or empty.
        productObject[7] = product.getCategory() ?: "000"
        productObject[8] = product.getTax() ?: "000"
        productObject[9] = null
        productObject[10] = product.getStockCost().toDouble()
        productObject[11] = product.getStockVolume().toDouble()
        productObject[12] = null
        productObject[13] = false
        productObject[14] = false
        productObject[15] = false
        productObject[16] = false
        productObject[17] = false
        productObject[18] = false
        productObject[19] = null
        // This slot and slot 23 prefix the name with HTML markup for display.
        productObject[20] = "<html><center>"+ product.getName()
        productObject[21] = false
        productObject[22] = false
        productObject[23] = "<html><center><h4>" + product.getName()
        productObject[24] = false
        productObject[25] = product.getStockUnits()
        productObject[26] = product.getPrinter()
        productObject[27] = product.getSupplier() ?: null
        productObject[28] = product.getUom() ?: "0"
        productObject[29] = null
        productObject[30] = product.getVisible()
        productObject[31] = null
        return productObject
    }
}
