/*
 * Tests the Play Billing bridge with no Play Store present: each call goes through IAPJSInterface
 * to its IAPProvider, and answers come back as notifyResult scripts. Store answers that cannot
 * arrive here are written straight into the provider's private fields by reflection, such as the
 * loaded catalog, the pending buy callback and the billing listener, so the product, consume and
 * purchase paths can run. Purchases also reach the Tenjin attribution SDK, whose recorded
 * transactions and connects are checked.
 */
package com.evdero.googleplayiap

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.evdero.baseutils.IAPMobileStoreCatalogProduct
import com.evdero.krunker.GameScreen
import com.evdero.krunker.GameScreen.Companion.error
import com.evdero.krunker.GameScreen.Companion.result
import com.evdero.local_web.IAPJSInterface
import com.tenjin.android.TenjinSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class IAPTest {
    private val app = GameScreen()
    private val iap = app.bridge<IAPJSInterface>("_androidGooglePlayIAPWrapper")
    private val provider = field<IAPProvider>(iap, "iapProvider")
    /**
     * The page sends empty prices; only the store's answer, gems below, carries a price and
     * currency.
     */
    private val catalogJson = """{"catalog":{"gems":{"label":"Gems","description":"100 gems","storeId":"gems",""" +
        """"consumable":true,"trackingName":"gems","priceValue":"","currencyCode":""}},"options":{}}"""
    /**
     * The price uses German grouping and decimal marks, which the purchase test parses under a
     * de-DE locale.
     */
    private val gems = IAPMobileStoreCatalogProduct("Gems", "100 gems", "gems", true, "gems", "1.234,56", "EUR", null)
    private val gemsJson = """{"label":"Gems","description":"100 gems","storeId":"gems","consumable":true,""" +
        """"trackingName":"gems","priceValue":"1.234,56","currencyCode":"EUR"}"""

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** What a catalog the Play Store answered leaves in the provider (no Play Store here). */
    private fun storeAnsweredTheCatalog() =
        IAPProvider::class.java.getDeclaredField("catalog").apply { isAccessible = true }
            .set(provider, hashMapOf("gems" to gems))

    @Test
    fun withoutPlayStoreTheStoreIsUnavailableAndTheCatalogEmpty() {
        iap.initialise("init")
        // Each failure answers the store's response code as the error name, with its debug
        // message.
        assertEquals(error("init", "3", "Billing service unavailable on device."), app.answer())
        iap.getCatalog("catalog", catalogJson)
        // The catalog answer holds only what the store returned, so it is an empty object even
        // though the page asked for gems.
        assertEquals(result("catalog", "{}"), app.answer())
        iap.getProduct("product", "gems")
        assertEquals(error("product", "getproduct_product_notfound", "Product not found"), app.answer())
        iap.getPurchases("purchases")
        assertEquals(error("purchases", "-1", "Service connection is disconnected."), app.answer())
        iap.restorePurchases("restore")
        assertEquals(error("restore", "-1", "Service connection is disconnected."), app.answer())
    }

    @Test
    fun productOfTheLoadedCatalogIsAnswered() {
        storeAnsweredTheCatalog()
        iap.getProduct("product", "gems")
        assertEquals(result("product", gemsJson), app.answer())
    }

    @Test
    fun consumeOfAProductNotInTheCatalogFailsAndOfOneInItClearsItsPendingToken() {
        iap.consumeProduct("consume", "gems", "token-1")
        assertEquals(error("consume", "consumeproduct_product_notfound", "Product not found"), app.answer())

        storeAnsweredTheCatalog()
        provider.registerPendingTransaction("token-1")
        iap.consumeProduct("consume", "gems", "token-1")
        assertEquals(error("consume", "-1", "Service connection is disconnected."), app.answer())
        // The pending token is cleared even though the consume itself failed for lack of a
        // connection.
        assertFalse(provider.hasPendingTransaction("token-1"))
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun completedPurchaseIsReportedToThePageAndToAttributionAtTheLocalPrice() {
        storeAnsweredTheCatalog()
        // The buy that the Play Store took, and its answer.
        field<HashMap<String, String>>(provider, "pendingRequests")["gems"] = "buy"
        val receipt = """{"orderId":"GPA.1","productId":"gems","purchaseTime":1700000000000,""" +
            """"purchaseState":0,"purchaseToken":"token-1","quantity":1}"""
        val store = field<PurchasesUpdatedListener>(provider, "billingClientListener")
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        store.onPurchasesUpdated(ok, listOf(Purchase(receipt, "signature")))

        val answer = app.answer()
        assertTrue(answer, answer.startsWith("""window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyResult("buy", {"result":{"productId":"gems","purchaseId":"token-1","""))
        // purchaseTime and quantity are answered as strings, and the order id is answered again as
        // transactionId.
        assertTrue(answer, answer.endsWith(""""orderId":"GPA.1","purchaseTime":"1700000000000","quantity":"1","transactionId":"GPA.1","channelId":"google-play"}})"""))
        // A completed purchase leaves its token pending; consuming the product is what clears it.
        assertTrue(provider.hasPendingTransaction("token-1"))
        val tenjin = TenjinSDK.getInstance(app.activity, "YOUR_TENJIN_API_KEY")
        // Attribution gets product, currency, quantity and the price parsed under de-DE, so
        // 1.234,56 becomes 1234.56, then the receipt JSON and its signature.
        assertEquals(listOf("gems", "EUR", 1, 1234.56, receipt, "signature"), tenjin.transactions.last())
    }

    @Test
    fun attributionConnectsOnEachResume() {
        val tenjin = TenjinSDK.getInstance(app.activity, "YOUR_TENJIN_API_KEY")
        val connects = tenjin.connects
        // One pause and resume adds exactly one connect.
        app.controller.pause().resume()
        assertEquals(connects + 1, tenjin.connects)
        assertEquals(TenjinSDK.AppStoreType.googleplay, tenjin.appStore)
    }
}
