/*
 * Stand-in for the point-of-sale host's part, which is not here: it creates the host's root
 * application and an Application, then calls the one entry point named on the command line the
 * way the host does (screens are cached per Application, so one entry point a run).
 * Usage: HostExample listen | screen <name> | paymentsense <amount> | eod | teya <amount> [gateway id]
 *        | receipt | metrics | event
 */
package com.brivaro.stubs

import com.brivaro.plugins.Application
import com.brivaro.plugins.metrics.Metrics
import com.brivaro.pos.customers.CustomerInfoExt
import com.brivaro.pos.forms.JRootApp
import com.brivaro.pos.ticket.ProductInfoExt
import com.brivaro.pos.ticket.TaxInfo
import com.brivaro.pos.ticket.TicketInfo
import com.brivaro.pos.ticket.TicketLineInfo

class HostExample {

    static final String DEVICE = 'till-1'

    static final String RECEIPT_TEMPLATE = '''<output><ticket>
<line><text>RECEIPT</text></line>
#foreach ($line in $ticket.lines)<line><text>$line.productName x$line.multiply</text><text> $line.price</text></line>
#end</ticket></output>'''

    static void main(String[] args) {
        def application = new Application()
        def jRootApp = new JRootApp()
        switch (args ? args[0] : 'listen') {
            case 'listen':
                application.startEventListener(DEVICE, jRootApp)
                break
            case 'screen':
                // the Order screen shows the order the host was handed last
                application.startEventListener(DEVICE, jRootApp)
                application.initScreen(args[1], null)
                break
            case 'paymentsense':
                application.paymentSenseTransaction(args[1] as Double, null)
                break
            case 'eod':
                application.paymentSenseEOD(null)
                break
            case 'teya':
                application.teyaTransaction(args[1] as Double, null, args.length > 2 ? args[2] : null)
                break
            case 'receipt':
                def tax = new TaxInfo(id: '001', name: 'VAT', rate: 0.2)
                def ticket = new TicketInfo()
                ticket.addLine(new TicketLineInfo('Coffee', tax.id, '', 2, 2.5, tax))
                ticket.addLine(new TicketLineInfo('Cake', tax.id, '', 1, 3.0, tax))
                application.sendReceipt(ticket, RECEIPT_TEMPLATE, null)
                break
            case 'metrics':
                application.postMetrics(new Metrics(brivaRoVersion: '1.0', device: DEVICE))
                break
            case 'event':
                def product = new ProductInfoExt(ID: 'p-1', reference: 'COFFEE', code: '5000001', name: 'Coffee', priceSell: 2.5)
                def customer = new CustomerInfoExt('c-1')
                customer.firstname = 'Ann'
                customer.lastname = 'Lee'
                customer.cemail = 'ann@example.com'
                ['created', 'updated', 'deleted'].each { String event ->
                    application.event(product, event, DEVICE)
                    application.event(customer, event, DEVICE)
                }
                break
        }
    }
}
