package com.brivaro.plugins

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.common.PropertiesUtil
import com.brivaro.plugins.controller.APIConfigController
import com.brivaro.plugins.controller.DashboardController
import com.brivaro.plugins.controller.LoginController
import com.brivaro.plugins.controller.PaymentSenseConfigController
import com.brivaro.plugins.controller.ProfileController
import com.brivaro.plugins.controller.ScreensController
import com.brivaro.plugins.order.Order
import com.brivaro.plugins.order.OrderController
import com.brivaro.plugins.order.Product
import com.brivaro.plugins.payment.paymentsense.PaymentSenseController
import com.brivaro.plugins.payment.paymentsense.PaymentSenseEODController
import com.brivaro.plugins.payment.teya.TeyaConfigController
import com.brivaro.plugins.payment.teya.TeyaController
import com.brivaro.plugins.payment.teya.TeyaService
import com.brivaro.plugins.receipt.ReceiptController
import com.brivaro.plugins.receipt.ReceiptsConfigController
import com.brivaro.plugins.woocommerce.WooCommerceConfigController
import com.brivaro.pos.forms.DataLogicSales
import com.brivaro.pos.forms.JRootApp
import com.brivaro.pos.ticket.TaxInfo
import com.brivaro.pos.ticket.TicketInfo
import com.brivaro.pos.ticket.TicketLineInfo
import com.brivaro.stubs.HostExample
import com.brivaro.stubs.StandInServer
import javafx.embed.swing.JFXPanel

import javax.swing.JDialog
import java.awt.Window

class ScreensSpec extends StandInSpec {

    /**
     * Spock builds a fresh instance of this field for each feature, so every feature gets its own
     * Application and application context.
     */
    Application application = new Application()

    /**
     * Looks a bean up in the Application's context; the type parameter lets callers reach
     * controller properties without casts.
     */
    def <T> T bean(Class<T> type) {
        application.applicationContext.getBean(type)
    }

    /** Waits until the named screen's view has been loaded into the application's screens. */
    void loaded(String name) {
        // A missing screen makes getScreen's result false under Groovy truth, so the assert fails;
        // eventually retries it until the 30-second timeout set in StandInSpec.
        conditions.eventually { assert bean(ScreensController).getScreen(name) }
    }

    /**
     * Opens a screen with a null second argument, then blocks until loaded finds it, so the steps
     * that follow can fetch its controller.
     */
    void open(String name) {
        application.initScreen(name, null)
        loaded(name)
    }

    /**
     * Reads a setting back through PropertiesUtil, so a feature can check what a screen saved.
     */
    static String property(String key) {
        PropertiesUtil.getPropertyValue(key)
    }

    /**
     * Empty name and password stand for a logged-out till; the empty map keeps the demo login that
     * settings() writes. AppContext.initScreen must then name the first screen chosen.
     */
    def "the program opens Login when logged out and the Dashboard once logged in"() {
        given:
        settings(login)

        when:
        Application.main()

        then:
        AppContext.initScreen == screen
        conditions.eventually {
            // Finds the program's dialog by type, visibility and brand title. Its first content
            // component must be a JFXPanel whose scene root's first child is the
            // ScreensController; having children means a view was set.
            def dialog = Window.windows.find { it instanceof JDialog && it.visible && it.title == AppContext.BRAND_NAME }
            assert ((dialog.contentPane.components[0] as JFXPanel).scene.root.childrenUnmodifiable[0] as ScreensController).children
        }

        where:
        login                      | screen
        [name: '', password: '']   | 'Login'
        [:]                        | 'Dashboard'
    }

    /**
     * Both rows start logged out with a pending request. Asking for Profile ends on the Dashboard,
     * while asking for the end-of-day report ends on PaymentSenseEOD, so the request outlives the
     * login.
     */
    def "logging in saves the user and goes on to the screen asked for, or the Dashboard"() {
        given:
        settings(name: '', password: '')
        // With the name and password cleared, the request lands on the Login screen first.
        request(application)
        loaded('Login')
        def login = bean(LoginController)

        when:
        fx {
            login.emailLogin.text = 'demo@example.com'
            login.passwordLogin.text = 'demo'
            // Calls the login handler directly with a null event; the second round below goes
            // through the button instead.
            login.getLogin(null)
        }

        then:
        loaded(screen)
        // A successful login saves the entered e-mail as the name setting.
        property('name') == 'demo@example.com'
        AppContext.subscriber.name == 'Demo Shop'

        when: 'logged out, the Login screen takes a wrong password and then the right one'
        fx { bean(DashboardController).logOut() }
        loaded('Login')
        // fire() runs the button's own action, covering the handler as a click reaches it.
        fx { login.emailLogin.text = 'demo@example.com'; login.passwordLogin.text = 'wrong'; login.loginButton.fire() }
        conditions.eventually { assert login.hintLabel.text == 'Login information not found please try again' }
        fx { login.passwordLogin.text = 'demo'; login.loginButton.fire() }

        // The identity check with is proves that the view shown is the one registered under that
        // name, not merely that it was loaded.
        then:
        conditions.eventually { assert bean(ScreensController).children[0].is(bean(ScreensController).getScreen(screen)) }

        where:
        request                                                | screen
        ({ Application it -> it.initScreen('Profile', null) }) | 'Dashboard'
        ({ Application it -> it.paymentSenseEOD(null) })      | 'PaymentSenseEOD'
    }

    /**
     * Three rows: a wrong password, empty fields, and an admin-url path of '/none'. The first two
     * expect the not-found hint and the third expects the unable-to-log-in hint.
     */
    def "wrong or empty login details are refused, a failed request is shown, and nothing is saved"() {
        given:
        settings(name: '', password: '', 'admin-url': base + admin)
        open('Login')
        def login = bean(LoginController)

        when:
        fx {
            login.emailLogin.text = email
            login.passwordLogin.text = password
            login.getLogin(null)
        }

        then:
        conditions.eventually {
            assert login.hintLabel.text == hint
            // The button must be enabled again after a failure, so the user can retry.
            assert !login.loginButton.disabled
        }
        // Nothing is saved on failure: the name stays empty and the Dashboard is never loaded.
        property('name') == ''
        !bean(ScreensController).getScreen('Dashboard')

        where:
        email              | password | admin    | hint
        'demo@example.com' | 'wrong'  | '/admin' | 'Login information not found please try again'
        ''                 | ''       | '/admin' | 'Login information not found please try again'
        'demo@example.com' | 'demo'   | '/none'  | 'Unable to log in please try again'
    }

    /**
     * The profile labels come from the demo subscriber on the Basic plan, which StandInSpec's
     * setup restores before each feature.
     */
    def "the profile shows the subscriber, and logging out forgets the user"() {
        given:
        settings()
        open('Dashboard')
        def profile = bean(ProfileController)

        when:
        fx { bean(DashboardController).profile() }

        then:
        conditions.eventually {
            assert profile.name.text == 'Demo Shop'
            assert profile.email.text == 'demo@example.com'
            assert profile.subscription.text == 'Basic'
        }

        when:
        fx { profile.logOut() }

        then:
        property('name') == ''
        loaded('Login')
    }

    /**
     * The button column names a DashboardController method that is called dynamically to open the
     * settings screen. The fill closure sets its controls, and each key in saved must then read
     * back its value. For example, unticking the API box writes till.customer-api false while the
     * order and product keys read true.
     */
    def "each settings screen saves what is entered"() {
        given:
        settings()
        open('Dashboard')

        when:
        fx {
            bean(DashboardController)."$button"()
            def screen = bean(controller)
            // fill runs inside fx because it changes JavaFX controls.
            fill(screen)
            screen.save()
        }

        then:
        saved.every { key, value -> property(key) == value }
        // startsWith allows text after the saved message.
        bean(controller).message.text.startsWith('Settings saved!')

        where:
        button         | controller                   | fill                                                         | saved
        'receipts'     | ReceiptsConfigController     | ({ it.checkBox.selected = true })                            | ['till.digital-receipt': 'true']
        'paymentsense' | PaymentSenseConfigController | ({ it.deviceId.text = 'till-2'; it.securityKey.text = 'k2' }) | ['payment.device-id': 'till-2', 'payment.security-key': 'k2', 'payment.gateway': 'PaymentSense']
        'api'          | APIConfigController          | ({ it.checkBox.selected = false })                           | ['till.customer-api': 'false', 'till.order-api': 'true', 'till.product-api': 'true']
    }

    /**
     * requestToken yields a merchant sign-in URL, and fetching that URL plays the merchant's part.
     * Once the token arrives, the stores are listed for choosing.
     */
    def "Teya settings get a token by device sign-in, then save the chosen store and terminal"() {
        given:
        settings()
        open('Dashboard')
        fx { bean(DashboardController).teya() }
        def teya = bean(TeyaConfigController)

        when:
        fx { teya.requestToken() }
        conditions.eventually { assert teya.merchantSignInUrl }
        // Reading the URL stands for the merchant completing sign-in in a browser.
        new URL(teya.merchantSignInUrl).text

        then:
        conditions.eventually { assert teya.message.text == 'Please select a store' }
        teya.tokenValue.text
        teya.selectStore.items == ['High Street']

        when:
        fx { teya.selectStore.value = 'High Street' }
        // Choosing a store fills the terminal list for that store.
        conditions.eventually { assert teya.selectTerminal.items == ['SN-0001'] }
        fx {
            teya.selectTerminal.value = 'SN-0001'
            teya.save()
        }

        // The choices show a store name and a terminal serial number, but the saved values are the
        // ids store-1 and terminal-1. Saving also sets Teya as the payment gateway.
        then:
        conditions.eventually { assert property('teya.store-id') == 'store-1' }
        property('teya.terminal-id') == 'terminal-1'
        property('payment.gateway') == 'Teya'
        property('teya.token') == teya.tokenValue.text

        when: 'the screen is opened again'
        // A second Application reads the saved ids and must map them back to the store name and
        // serial number for display.
        def again = new Application()
        again.initScreen('TeyaConfig', null)
        def reopened = again.applicationContext.getBean(TeyaConfigController)

        then: 'the saved store and terminal are shown by name and serial number'
        conditions.eventually {
            assert reopened.selectStore.value == 'High Street'
            assert reopened.selectTerminal.value == 'SN-0001'
        }
    }

    def "WooCommerce settings are saved to the bridge, and its products and customers come into the till"() {
        given:
        settings()
        def jRootApp = new JRootApp()
        // The event listener works on this JRootApp, so its DataLogicSales is where the imported
        // products and customers are checked at the end.
        application.startEventListener(DEVICE, jRootApp)
        DataLogicSales sales = jRootApp.getBean(DataLogicSales.name)
        StandInServer.collections['/woocommerce/products'] << [id: 'w-1', name: 'Mug', reference: 'MUG', sellPrice: 6.0,
                                                               buyPrice: 2.0, stockCost: 2.0, stockVolume: 0]
        StandInServer.collections['/woocommerce/customers'] << [id: 'wc-1', firstName: 'Cy', lastName: 'Po', emailAddress: 'cy@example.com']
        open('WooCommerceConfig')
        def woo = bean(WooCommerceConfigController)

        when:
        fx {
            woo.secret.text = 's'
            woo.domain.text = 'shop.example'
            woo.consumerKey.text = 'ck'
            woo.consumerSecret.text = 'cs'
            woo.save()
        }

        then:
        conditions.eventually { assert woo.message.text == 'Settings Saved!' }
        StandInServer.wooCommerceConfiguration.domain == 'shop.example'

        when: 'fetched twice, the second time with changes'
        2.times {
            fx { woo.getAllProducts() }
            conditions.eventually { assert woo.message.text == 'Products retrieved successfully!' }
            fx { woo.getAllCustomers() }
            conditions.eventually { assert woo.message.text == 'Customers retrieved successfully!' }
            StandInServer.collections['/woocommerce/products'][0] += [sellPrice: 7.0, wooCommerceProductId: 51]
            StandInServer.collections['/woocommerce/customers'][0] += [emailAddress: 'cy@shop.example', wooCommerceCustomerId: 52]
        }

        then:
        sales.getProductInfo('w-1').priceSell == 7.0
        sales.getCustomerInfo('wc-1').cemail == 'cy@shop.example'
    }

    def "a PaymentSense sale or refund waits for the terminal, and the sale is logged"() {
        given:
        settings()
        def logged = StandInServer.cardSales.size()

        when:
        application.paymentSenseTransaction(amount, null)

        then:
        conditions.eventually { assert AppContext.paymentResult?.transactionResult == 'SUCCESSFUL' }
        StandInServer.transactions.values().last().subMap(['type', 'amount']) == sent
        conditions.eventually { assert StandInServer.cardSales.size() == logged + 1 }
        // The processing flag must be cleared once the result is in.
        AppContext.isProcessing == false

        where:
        amount | sent
        12.5   | [type: 'SALE', amount: 1250]
        -3.0   | [type: 'REFUND', amount: 300]
    }

    def "a cancelled PaymentSense payment ends as cancelled and is not logged"() {
        given:
        settings()
        def logged = StandInServer.cardSales.size()
        application.paymentSenseTransaction(4.0, null)
        def payment = bean(PaymentSenseController)
        // The .@ operator reads the field directly. Waiting for a response means the transaction
        // is under way before it is cancelled.
        conditions.eventually { assert payment.@transactionResponse }

        when:
        fx { payment.onCancelPayment() }

        then:
        conditions.eventually { assert payment.label.text == 'CANCELLED' }
        // A cancelled payment adds no card sale.
        StandInServer.cardSales.size() == logged
    }

    def "the PaymentSense end of day report is run, or its failure shown"() {
        given:
        settings(url ? ['payment.URL': base + url] : [:])

        when:
        application.paymentSenseEOD(null)
        loaded('PaymentSenseEOD')

        then:
        bean(PaymentSenseEODController).label.text == text

        where:
        url     | text
        null    | 'PaymentSense EOD completed successfully'
        '/none' | 'Error running end of day please see logs'
        '/teya' | 'Error running end of day please see logs'
    }

    def "a Teya sale is paid on the terminal, and refunded by its gateway payment id"() {
        given:
        settings(['teya.store-id': 'store-1', 'teya.terminal-id': 'terminal-1'])
        def teya = bean(TeyaService)
        new URL(teya.merchantSignInUrl).text
        // Fetching the sign-in URL first lets setToken obtain a token for the payments that
        // follow.
        teya.setToken()
        def logged = StandInServer.cardSales.size()

        when:
        new Application().teyaTransaction(5.0, null)

        then:
        conditions.eventually { assert AppContext.teyaPaymentResult?.status == 'SUCCESSFUL' }
        // The sale's gateway payment id is kept so that the refund can name it.
        def gatewayId = AppContext.teyaPaymentResult.gatewayPaymentId
        conditions.eventually { assert StandInServer.cardSales.size() == logged + 1 }

        when:
        new Application().teyaTransaction(-5.0, null, gatewayId)

        then:
        conditions.eventually { assert AppContext.teyaPaymentResult?.status == 'SUCCESSFUL' }
        // The refund's result carries the same gateway payment id as the sale.
        AppContext.teyaPaymentResult.gatewayPaymentId == gatewayId

        when:
        def till = new Application()
        till.teyaTransaction(2.0, null)
        def payment = till.applicationContext.getBean(TeyaController)
        // Cancelling waits until a payment request id exists.
        conditions.eventually { assert payment.paymentRequestId }
        fx { payment.onCancelPayment() }

        then:
        conditions.eventually { assert AppContext.teyaPaymentResult?.status == 'CANCELLED' }
        // The count is still one above the start: the refund and the cancelled payment logged
        // nothing more.
        StandInServer.cardSales.size() == logged + 1

        when: 'the payment service cannot be reached'
        // Only the payment URL changes, to '/none'; the label must report the failure and the
        // processing flag must be cleared.
        settings(['teya.store-id': 'store-1', 'teya.terminal-id': 'terminal-1', 'teya.payment-url': base + '/none'])
        def failing = new Application()
        failing.teyaTransaction(2.0, null)

        then:
        conditions.eventually { assert failing.applicationContext.getBean(TeyaController).label.text.startsWith('Payment failed') }
        AppContext.isProcessing == false
    }

    /**
     * The ticket has one line, two Coffees at 2.5 with a 20% VAT tax. The template draws it to
     * receipt.png in the home folder.
     */
    def "a receipt is drawn from the ticket and sent to a valid e-mail address"() {
        given:
        settings()
        def image = new File(System.getProperty('user.home'), 'receipt.png')
        // The old image is deleted first, so a non-zero size proves this receipt was drawn.
        image.delete()
        def tax = new TaxInfo(id: '001', name: 'VAT', rate: 0.2)
        def ticket = new TicketInfo()
        ticket.addLine(new TicketLineInfo('Coffee', tax.id, '', 2, 2.5, tax))

        when:
        application.sendReceipt(ticket, HostExample.RECEIPT_TEMPLATE, null)
        loaded('Receipt')
        def receipt = bean(ReceiptController)
        fx {
            // 'ann' is not a valid address, so validation keeps the send button disabled.
            receipt.email.text = 'ann'
            receipt.validate()
        }

        then:
        image.size() > 0
        receipt.sendButton.disabled

        when: 'the image is missing, sending fails and may be tried again'
        def send = {
            fx {
                receipt.email.text = 'ann@example.com'
                receipt.validate()
                receipt.sendReceipt()
            }
        }
        // Moving the image away makes sending fail, so the retry path can be checked.
        def kept = new File(image.path + '.kept')
        image.renameTo(kept)
        send()

        then:
        conditions.eventually { assert receipt.progressLabel.text == 'Receipt not sent please try again ...' }
        !receipt.sendButton.disabled

        when:
        kept.renameTo(image)
        // With the image back, the same send succeeds.
        send()

        then:
        conditions.eventually { assert receipt.progressLabel.text == 'Receipt sent successfully!' }
        StandInServer.receipts.last().customerEmail == 'ann@example.com'
        // The server must receive the drawn image's exact bytes along with the address.
        StandInServer.receipts.last().image == image.bytes
    }

    def "the Order screen lists the order's items and table"() {
        given:
        settings()
        // AppContext.order is set before the screen opens; the screen lists Tea at 1.5 and its
        // table, Table 2, under an On Table label.
        AppContext.order = new Order(id: 3, tableName: 'Table 2', products: [new Product(name: 'Tea', priceExcludingTax: 1.5)])

        when:
        open('Order')
        def order = bean(OrderController)

        then:
        order.orderItemName.text.contains('Tea')
        order.orderItemName.text.contains('On Table')
        order.orderItemValue.text.contains('1.5')
        order.orderItemValue.text.contains('Table 2')

        // Closing the Order screen must dispose the branded dialog: no displayable window with the
        // brand title may remain.
        when:
        order.close()

        then:
        conditions.eventually { assert !Window.windows.any { it instanceof JDialog && it.displayable && it.title == AppContext.BRAND_NAME } }
    }
}
