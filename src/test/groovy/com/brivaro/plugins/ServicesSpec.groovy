package com.brivaro.plugins

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.customer.CustomerInfoExtUtil
import com.brivaro.plugins.event.EventListener
import com.brivaro.plugins.metrics.Metrics
import com.brivaro.plugins.order.Order
import com.brivaro.plugins.order.OrderServiceInbound
import com.brivaro.plugins.order.Product
import com.brivaro.pos.customers.CustomerInfoExt
import com.brivaro.pos.forms.DataLogicSales
import com.brivaro.pos.forms.JRootApp
import com.brivaro.pos.ticket.ProductInfoExt
import com.brivaro.stubs.StandInServer

class ServicesSpec extends StandInSpec {

    /**
     * Spock runs StandInSpec's setup first. The collections are then emptied so that records from
     * earlier features do not leak in.
     */
    def setup() {
        settings()
        StandInServer.collections.clear()
    }

    def "metrics are posted to the admin service with the minute's token"() {
        when:
        new Application().postMetrics(new Metrics(brivaRoVersion: '1.0', device: DEVICE))

        then:
        StandInServer.metrics.last().device == DEVICE
    }

    def "product and customer changes are sent to their endpoints"() {
        given:
        def application = new Application()
        // The product's code becomes the barcode field, and its reference is sent as is, including
        // the ampersand.
        def product = new ProductInfoExt(ID: 'p-1', reference: 'COFFEE & CAKE', code: '5000001', name: 'Coffee', priceSell: 2.5)
        def customer = new CustomerInfoExt('c-1')
        customer.firstname = 'Ann'
        customer.cemail = 'ann@example.com'

        when:
        application.event(product, 'created', DEVICE)
        application.event(customer, 'created', DEVICE)
        product.priceSell = 3.0
        customer.firstname = 'Anne'
        application.event(product, 'updated', DEVICE)
        application.event(customer, 'updated', DEVICE)

        // Created then updated must leave one record per endpoint, holding the updated values,
        // which shows that the update replaced the record.
        then:
        StandInServer.collections['/product'] == [[name: 'Coffee', reference: 'COFFEE & CAKE', barcode: '5000001', sellPrice: 3.0]]
        StandInServer.collections['/customer']*.subMap(['id', 'firstName', 'emailAddress']) ==
                [[id: 'c-1', firstName: 'Anne', emailAddress: 'ann@example.com']]

        when:
        application.event(product, 'deleted', DEVICE)
        application.event(customer, 'deleted', DEVICE)

        // Deleting through the same event method must empty both collections.
        then:
        StandInServer.collections['/product'].empty
        StandInServer.collections['/customer'].empty
    }

    /**
     * Three refusals: a plain String, which is neither record type, and an unknown event name for
     * each record type.
     */
    def "an event for another kind of record or an unknown event is refused"() {
        when:
        new Application().event(object, event, DEVICE)

        then:
        thrown(Exception)

        where:
        object                         | event
        'text'                         | 'created'
        new ProductInfoExt(name: 'x')  | 'renamed'
        new CustomerInfoExt('c-2')     | 'renamed'
    }

    def "inbound sync pulls nothing while the plan is unpaid, and everything once it is paid"() {
        given:
        StandInServer.collections['/product'] << [id: 'p-9', name: 'Tea', reference: 'TEA', sellPrice: 1.8, buyPrice: 0.9,
                                                  stockCost: 0.9, stockVolume: 0]
        StandInServer.collections['/customer'] << [id: 'c-9', firstName: 'Bo', lastName: 'Ek', emailAddress: 'bo@example.com']
        // The order names the seeded customer and product, so importing it ties the new ticket to
        // both.
        StandInServer.collections['/order'] << [id: 7, customerId: 'c-9', tableName: 'Table 4',
                                                products: [[id: 'p-9', name: 'Tea', priceExcludingTax: 1.5, amount: 2, tax: 0.2]]]
        def jRootApp = new JRootApp()
        def listener = new Application().applicationContext.getBean(EventListener, DEVICE, jRootApp)
        DataLogicSales sales = jRootApp.getBean(DataLogicSales.name)
        def tickets = jRootApp.getBean('com.brivaro.pos.sales.DataLogicReceipts').sharedTickets

        when:
        listener.listenForEvents()

        then:
        AppContext.subscriber.email == 'demo@example.com'
        // On the Basic plan nothing is imported and the order stays on the server.
        sales.products.isEmpty() && sales.customers.isEmpty() && tickets.isEmpty()
        StandInServer.collections['/order'].size() == 1

        when:
        paid(true)
        listener.listenForEvents()

        then:
        sales.getProductInfo('p-9').name == 'Tea'
        sales.getCustomerInfo('c-9').cemail == 'bo@example.com'
        AppContext.order.tableName == 'Table 4'
        // The order becomes a shared ticket whose line price is the product's priceExcludingTax,
        // 1.5.
        tickets.values().first().customer.id == 'c-9'
        tickets.values().first().lines.first().price == 1.5
        // An imported order is removed from the server.
        StandInServer.collections['/order'].empty
    }

    def "a customer is rewritten only when a field it maps has changed"() {
        given:
        def existing = new CustomerInfoExt('c-1')
        existing.firstname = 'Ann'
        def same = new CustomerInfoExt('c-1')
        same.firstname = 'Ann'
        def changed = new CustomerInfoExt('c-1')
        changed.firstname = 'Anne'

        expect:
        !CustomerInfoExtUtil.hasCustomerInfoExtChanged(existing, same)
        CustomerInfoExtUtil.hasCustomerInfoExtChanged(existing, changed)
        // A null existing customer counts as changed, so a new customer is always written.
        CustomerInfoExtUtil.hasCustomerInfoExtChanged(null, same)
    }

    def "an order line takes the tax of its rate, or the first tax when none matches"() {
        given:
        def service = new OrderServiceInbound()
        def sales = new DataLogicSales()

        expect:
        service.getTaxInfo(new Product(tax: 0.2), sales).id == '001'
        service.getTaxInfo(new Product(tax: 0.05), sales).id == '000'
    }
}
