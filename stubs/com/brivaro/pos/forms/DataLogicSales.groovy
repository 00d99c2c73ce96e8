/*
 * Stand-in for the point-of-sale host's sales data layer, which is not here: customers, products
 * and taxes live in memory, and the insert, update and delete statements write the positional
 * rows that the plug-in builds (row[0] is the id); like a keyed table, an insert leaves a row
 * already stored under its id.
 */
package com.brivaro.pos.forms

import com.brivaro.pos.customers.CustomerInfoExt
import com.brivaro.pos.ticket.ProductInfoExt
import com.brivaro.pos.ticket.TaxInfo

class DataLogicSales {

    Map<String, Object[]> customers = [:]
    Map<String, Object[]> products = [:]
    List<TaxInfo> taxes = [new TaxInfo(id: '000', name: 'Tax Exempt', rate: 0.0d),
                           new TaxInfo(id: '001', name: 'Standard', rate: 0.2d)]

    Closure customerInsert = { row -> customers.putIfAbsent(row[0] as String, row) == null ? 1 : 0 }
    Closure customerUpdate = { row -> customers.replace(row[0] as String, row) ? 1 : 0 }
    Closure customerDelete = { row -> customers.remove(row[0]) ? 1 : 0 }
    Closure productCatInsert = { row -> products.putIfAbsent(row[0] as String, row) == null ? 1 : 0 }
    Closure productCatUpdate = { row -> products.replace(row[0] as String, row) ? 1 : 0 }
    Closure productCatDelete = { row -> products.remove(row[0]) ? 1 : 0 }

    CustomerInfoExt getCustomerInfo(String id) {
        def row = customers[id]
        if (!row) return null
        def customer = new CustomerInfoExt(row[0] as String)
        customer.with {
            searchkey = row[1]; name = row[3]; address = row[7]; address2 = row[8]; pcode = row[9]
            city = row[10]; firstname = row[13]; lastname = row[14]; cemail = row[15]; phone1 = row[16]
        }
        customer
    }

    ProductInfoExt getProductInfo(String id) {
        def row = products[id]
        row ? new ProductInfoExt(ID: row[0], reference: row[1], code: row[2], codetype: row[3], name: row[4],
                priceSell: row[6] as Double) : null
    }

    def getTaxList() {
        [list: { taxes }]
    }
}
