/*
 * Stand-in for the remote services the plug-in talks to (admin, sales, PaymentSense terminal, Teya
 * auth and payments, product / customer / order APIs, WooCommerce bridge), which are not here. One
 * loopback HTTP server with in-memory state; every answer is computed from what it is sent.
 * Start: StandInServer [port] (default 8089); stubs/unicentaopos.properties points every URL here.
 */
package com.brivaro.stubs

import com.brivaro.plugins.security.SecurityService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class StandInServer {

    /** Known subscribers by e-mail; their plan is "Basic", which the API plan mapping does not pay for. */
    static Map<String, Map> subscribers = [
            'demo@example.com': [password: 'demo', id: 1, name: 'Demo Shop', email: 'demo@example.com',
                                 registeredDate: '2026-01-01', subscription: [id: 1, name: 'Basic']]]
    static Map subscriptionMapping = [API: 'API', Receipts: 'Receipts', CC: 'CC']
    /** Collections served by list / create / update / delete, by path. */
    static Map<String, List<Map>> collections = [:].withDefault { [] }
    static List<Map> metrics = [], cardSales = [], receipts = []
    static Map<String, Map> transactions = [:], paymentRequests = [:], deviceCodes = [:]
    static Set<String> refreshTokens = [], accessTokens = []
    static Map wooCommerceConfiguration
    static List<Map> stores = [[id: 'store-1', name: 'High Street', terminals: [
            [terminal_id: 'terminal-1', terminal_name: 'Counter', serial_number: 'SN-0001']]]]

    static HttpServer start(int port) {
        def server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange ->
            try {
                def (status, body) = handle(exchange)
                def bytes = (body instanceof String ? body : JsonOutput.toJson(body)).getBytes('UTF-8')
                exchange.sendResponseHeaders(status as int, bytes.length ?: -1)
                exchange.responseBody.withCloseable { it.write(bytes) }
            } catch (Exception e) {
                e.printStackTrace()
                exchange.sendResponseHeaders(500, -1)
            }
            exchange.close()
        }
        server.start()
        server
    }

    static void main(String[] args) {
        start(args ? args[0] as int : 8089)
        println "Stand-in services on http://127.0.0.1:${args ? args[0] : 8089}"
    }

    static List handle(HttpExchange exchange) {
        def method = exchange.requestMethod
        def path = exchange.requestURI.path
        def query = form(exchange.requestURI.rawQuery)
        def text = exchange.requestBody.text
        def base = "http://${exchange.localAddress.hostString}:${exchange.localAddress.port}"
        def parts = path.tokenize('/')
        println "${method} ${exchange.requestURI} ${text.take(200)}"
        switch (path) {
            case '/admin/authenticate':
                def subscriber = user(exchange)
                return subscriber ? [200, subscriber.findAll { it.key != 'password' }] : [401, [:]]
            case '/admin/subscriptions':
                return [200, subscriptionMapping]
            case '/admin/pos-metrics':
                if (!tokenValid(exchange)) return [401, '']
                metrics << new JsonSlurper().parseText(text)
                return [200, [received: metrics.size()]]
            case '/admin/creditcardsale':
                if (!tokenValid(exchange)) return [401, '']
                cardSales << query
                return [200, [received: cardSales.size()]]
            case '/sales/receipt':
                def fields = form(text)
                if (!user(exchange) || !fields.customerEmail?.contains('@') || !fields.file) return [400, '']
                receipts << [customerEmail: fields.customerEmail, image: fields.file.decodeBase64()]
                return [200, [sent: fields.customerEmail]]
            case '/teya-auth/device':
                def code = UUID.randomUUID().toString()
                deviceCodes[code] = [approved: false]
                return [200, [device_code: code, verification_uri_complete: "${base}/teya-auth/verify?code=${code}"]]
            case '/teya-auth/verify':
                if (!deviceCodes[query.code]) return [404, 'Unknown code']
                deviceCodes[query.code].approved = true
                return [200, 'Device approved, you may close this page']
            case '/teya-auth/oauth-token':
                def fields = form(text)
                if (fields.grant_type == 'refresh_token' ? !refreshTokens.remove(fields.refresh_token)
                        : !deviceCodes[fields.device_code]?.approved) return [400, [error: 'authorization_pending']]
                def refreshToken = UUID.randomUUID().toString()
                def accessToken = UUID.randomUUID().toString()
                refreshTokens << refreshToken
                accessTokens << accessToken
                return [200, [access_token: accessToken, refresh_token: refreshToken]]
        }
        if (path.startsWith('/teya/') && !(exchange.requestHeaders.getFirst('Authorization')?.minus('Bearer ') in accessTokens)) {
            return [401, [status: 'UNAUTHORIZED']]
        }
        switch (path) {
            case '/teya/stores':
                return [200, [stores: stores.collect { [id: it.id, name: it.name] }]]
            case '/teya/refunds':
                def refund = new JsonSlurper().parseText(text)
                def payment = paymentRequests.values().find { it.gateway_payment_id == refund.gateway_payment_id }
                return payment ? [200, [status: 'SUCCESSFUL', gateway_payment_id: refund.gateway_payment_id,
                                        payment_request_id: payment.payment_request_id]] : [404, [status: 'FAILED']]
        }
        if (path ==~ '/teya/stores/[^/]+/terminals') {
            return [200, [terminals: stores.find { it.id == parts[2] }?.terminals ?: []]]
        }
        if (path.startsWith('/teya/payment-requests')) {
            return teyaPayment(method, parts[2], text)
        }
        if (path.startsWith('/paymentsense/retail/terminals/')) {
            return paymentSense(method, parts, text, base + path)
        }
        if (!user(exchange)) return [401, '']
        if (path == '/woocommerce/configuration') {
            if (method == 'POST') wooCommerceConfiguration = new JsonSlurper().parseText(text) as Map
            return [200, wooCommerceConfiguration ?: '']
        }
        def items = collections[path]
        switch (method) {
            case 'GET': return [200, items]
            case 'DELETE':
                def key = query.id ?: query.sku
                def removed = items.find { it.id?.toString() == key || it.reference == key }
                items.remove(removed)
                return removed ? [200, removed] : [404, '']
            default:
                def item = new JsonSlurper().parseText(text) as Map
                items.removeIf { (it.id && it.id == item.id) || (it.reference && it.reference == item.reference) }
                items << item
                return [200, item]
        }
    }

    static List teyaPayment(String method, String id, String text) {
        if (method == 'POST') {
            def request = new JsonSlurper().parseText(text) as Map
            if (!stores.any { it.id == request.store_id && it.terminals.any { it.terminal_id == request.terminal_id } }) {
                return [400, [error: 'unknown store or terminal']]
            }
            id = UUID.randomUUID().toString()
            paymentRequests[id] = request + [payment_request_id: id, status: 'NEW', polls: 0]
            return [201, [payment_request_id: id]]
        }
        def payment = paymentRequests[id]
        if (!payment) return [404, [status: 'NOT_FOUND']]
        if (method == 'PATCH') {
            payment.status = payment.status == 'SUCCESSFUL' ? 'SUCCESSFUL' : 'CANCELLED'
            return [200, [status: payment.status == 'CANCELLED' ? 'CANCELLING' : payment.status]]
        }
        // the card is presented on the sixth poll
        if (payment.status != 'CANCELLED' && ++payment.polls >= 6) {
            payment.status = 'SUCCESSFUL'
            payment.gateway_payment_id = "gw-${id}".toString()
        } else if (payment.status == 'NEW') {
            payment.status = 'IN_PROGRESS'
        }
        return [200, payment.subMap(['status', 'gateway_payment_id', 'payment_request_id'])]
    }

    static List paymentSense(String method, List<String> parts, String text, String url) {
        // parts: paymentsense, retail, terminals, <device>, transactions|reports [, <request id>]
        if (parts[4] == 'reports') {
            def done = transactions.values().findAll { it.device == parts[3] && it.transactionResult == 'SUCCESSFUL' }
            return [201, [reportType: new JsonSlurper().parseText(text).reportType, count: done.size(),
                          total: done.sum(0) { it.amount as long }]]
        }
        if (method == 'POST') {
            def request = new JsonSlurper().parseText(text) as Map
            def id = UUID.randomUUID().toString()
            transactions[id] = [device: parts[3], amount: request.amount, type: request.transactionType,
                                notifications: ['TRANSACTION_STARTED'], polls: 0]
            return [201, [requestId: id, location: "${url}/${id}".toString()]]
        }
        def transaction = transactions[parts[5]]
        if (!transaction) return [404, '']
        if (method == 'DELETE') {
            if (!transaction.transactionResult) finish(transaction, 'CANCELLED')
            return [200, [requestId: parts[5]]]
        }
        if (!transaction.transactionResult && ++transaction.polls >= 8) {
            finish(transaction, 'SUCCESSFUL')
        } else if (!transaction.transactionResult) {
            transaction.notifications = ['PRESENT_CARD']
        }
        return [200, transaction.findAll { !(it.key in ['device', 'polls']) }]
    }

    static void finish(Map transaction, String result) {
        transaction.notifications = ['TRANSACTION_FINISHED']
        transaction.transactionResult = result
        if (result == 'SUCCESSFUL') {
            // The auth code is built from the poll count, so every successful sale gets the same
            // code, with the scheme always VISA. A real payment gets its authorisation code and
            // card scheme from the card network.
            transaction.putAll([authCode: '00' + transaction.polls, cardSchemeName: 'VISA', paymentMethod: 'CARD'])
        }
        transaction.transactionId = UUID.randomUUID().toString()
    }

    static Map user(HttpExchange exchange) {
        def header = exchange.requestHeaders.getFirst('Authorization')
        if (!header?.startsWith('Basic ')) return null
        def (email, password) = new String(header.substring(6).decodeBase64(), 'UTF-8').split(':', 2).toList()
        def subscriber = subscribers[email]
        subscriber?.password == password ? subscriber : null
    }

    /** The token is the hash of the current minute, so the minute before is accepted too. */
    static boolean tokenValid(HttpExchange exchange) {
        def token = exchange.requestHeaders.getFirst('token')
        token && (token == SecurityService.token || token == SecurityService.getMD5(DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm").format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(1))))
    }

    static Map<String, String> form(String text) {
        (text ?: '').tokenize('&').collectEntries {
            def (key, value) = it.split('=', 2).toList() + ['']
            [(URLDecoder.decode(key, 'UTF-8')): URLDecoder.decode(value, 'UTF-8')]
        }
    }
}
