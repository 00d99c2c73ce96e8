/*
 * Stand-in for the point-of-sale host's root application, which is not here: it hands out the
 * host's data beans by class name, backed by in-memory stand-ins.
 */
package com.brivaro.pos.forms

import com.brivaro.pos.sales.DataLogicReceipts

class JRootApp {

    Map<String, Object> beans = [
            (DataLogicSales.name)   : new DataLogicSales(),
            (DataLogicReceipts.name): new DataLogicReceipts()]

    Object getBean(String beanName) {
        beans[beanName]
    }
}
