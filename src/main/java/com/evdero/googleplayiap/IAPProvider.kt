/*
 * Connects a native caller to the Play Billing client for one-time in-app products. Each public
 * call takes a callback id and answers later through nativeBridge, with either a success value or
 * an error code and message. initialize has to connect the billing client first. getCatalog then
 * loads product details into catalog, which buyProduct, getProduct and consumeProduct read.
 * buyProduct records callback ids so that the purchase listener can route the outcome of a
 * purchase flow back to its caller. Each purchase token handled by handlePurchase is stored in
 * SharedPreferences until consumeProduct completes, whatever the result.
 */
package com.evdero.googleplayiap

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evdero.baseutils.IAPMobileStoreCatalogProduct
import com.evdero.baseutils.IAPProviderConfig
import com.evdero.baseutils.IIAPProvider
import com.evdero.baseutils.NativeBridge
import com.google.gson.Gson
import kotlin.reflect.KFunction3

/**
 * activityPurchaseHandler receives each purchase that handlePurchase routes to a waiting buy,
 * along with the catalog price text and currency code. preferences defaults to the app's private
 * preferences, named after its package.
 */
class IAPProvider(val activity: Activity, private val nativeBridge: NativeBridge, private val preferences: SharedPreferences = activity.getSharedPreferences(activity.packageName,
    Context.MODE_PRIVATE), private val activityPurchaseHandler : KFunction3<Purchase, String, String, Unit>) : IIAPProvider
{
    // Callback id of the latest buyProduct call whose flow launched. Each later launch overwrites
    // it. It receives the errors that cannot be tied to a registered product.
    private var pendingRequest: String? = null
    // Stays null until a getCatalog query answers. Keys are the internal product ids, not store
    // ids. Each getCatalog result replaces the whole map.
    private var catalog: HashMap<String, IAPMobileStoreCatalogProduct>? = null

    private val billingClientListener = PurchasesUpdatedListener { billingResult, list ->
        Log.d("FRVR-IAP", "billingResult=$billingResult, list=$list, ${BillingClient.BillingResponseCode.OK}")

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (purchase in list) {
                    handlePurchase(purchase)
                }
            } else {
                // An OK result with a null list still counts as a failure for the waiting buy.
                pendingRequest?.let {
                    nativeBridge.callbackErrorBillingResult(it, billingResult)
                }
            }
        } else {
            pendingRequest?.let {
                nativeBridge.callbackErrorBillingResult(it, billingResult)
            }
        }
    }

    // With pending purchases enabled, purchases can arrive in the PENDING state. handlePurchase
    // answers those with an error, and getPendingPurchases lists them.
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(billingClientListener)
        .enablePendingPurchases()
        .build()

    // Only PURCHASED purchases can succeed. For each product that buyProduct registered, the token
    // is stored, the waiting caller gets the first converted purchase, and the handler gets the
    // catalog price. Price and currency fall back to "0.00" and "USD" when the catalog has no
    // entry. Products with no registration report an error to the latest pendingRequest instead.
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val purchases = IAPPurchasePlayStore.fromPurchase(purchase)

            for (product in purchase.products) {

                if (pendingRequests.containsKey(product)) {
                    val callbackId = pendingRequests[product]!!
                    registerPendingTransaction(purchase.purchaseToken)
                    nativeBridge.callbackSuccess(callbackId, purchases[0])

                    val catalogProduct = catalog?.get(product)
                    activityPurchaseHandler.invoke(purchase, catalogProduct?.priceValue ?: "0.00", catalogProduct?.currencyCode ?: "USD")
                } else {
                    pendingRequest?.let {
                        nativeBridge.callbackError(
                            it,
                            "billingResult",
                            ""
                        )
                    }
                }
            }
        }
        else
        {
            pendingRequest?.let {
                nativeBridge.callbackError(
                    it,
                    "billingResult",
                    ""
                )
            }
        }
    }

    // Maps each product id to the callback id of the buyProduct call that launched its flow. A
    // later buy of the same product overwrites the entry.
    private val pendingRequests: HashMap<String, String> = HashMap()

    // Sends the numeric response code as the error code text, together with the client's debug
    // message. For example, responseCode 3 becomes "3".
    fun NativeBridge.callbackErrorBillingResult(callbackId: String, billingResult: BillingResult) {
        callbackError(callbackId, billingResult.responseCode.toString(), billingResult.debugMessage)
    }

    // Setup answers the callback once, with "enabled" or the billing error. A disconnect at any
    // later point answers the same callback id again with "disconnected".
    override fun initialize(callbackId: String) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    nativeBridge.callbackSuccess(callbackId, "enabled")
                } else {
                    nativeBridge.callbackErrorBillingResult(callbackId, billingResult)
                }
            }

            override fun onBillingServiceDisconnected() {
                nativeBridge.callbackError(callbackId, "disconnected", "Billing Client disconnected")
            }
        })
    }

    // The token is stored as both key and value, so hasPendingTransaction can test for its
    // presence through a non-empty value.
    fun registerPendingTransaction(purchaseToken: String) {
        preferences.edit().putString(purchaseToken, purchaseToken).apply()
    }

    fun removePendingTransaction(purchaseToken: String) {
        preferences.edit().remove(purchaseToken).apply()
    }

    fun hasPendingTransaction(purchaseToken: String): Boolean {
        // A token that was never stored reads as the "" default, so the result is false.
        val storedToken = preferences.getString(purchaseToken, "")!!
        return storedToken.isNotEmpty()
    }

    // Consumes the purchase by its token without answering any caller, and leaves the stored token
    // in preferences.
    fun consumeProductFromCall(purchase: Purchase) {
        val consumableParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        val listener = ConsumeResponseListener { result: BillingResult, outToken: String? -> result.responseCode }

        billingClient.consumeAsync(consumableParams, listener)
    }

    // Parses the JSON config and asks the billing client for INAPP details of every configured
    // product, using their store ids. It then rebuilds the catalog keyed by internal id and sends
    // it to the caller.
    override fun getCatalog(callbackId: String, config: String) {
        val iapConfig = Gson().fromJson(config, IAPProviderConfig::class.java)
        val storeIdToProductIdMap = HashMap<String, String>()

        fun createQueryProductDetailsParams(
            storeIdToProductIdMap: HashMap<String, String>,
            catalog: HashMap<String, IAPMobileStoreCatalogProduct>
        ): List<QueryProductDetailsParams.Product> {
            return catalog.map {
                // The map step also fills the reverse lookup from store id to internal id. If two
                // internal ids share a store id, the last one wins.
                storeIdToProductIdMap.put(it.value.storeId, it.key)
                QueryProductDetailsParams.Product.newBuilder().setProductId(it.value.storeId)
                    .setProductType(ProductType.INAPP).build()
            }
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    createQueryProductDetailsParams(
                        storeIdToProductIdMap,
                        iapConfig.catalog
                    )
                )
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            val resultProducts = HashMap<String, IAPMobileStoreCatalogProduct>()

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsList.forEach {

                    val storeId = it.productId
                    // The non-null assertion relies on the client returning only the product ids
                    // that were requested.
                    val internalId = storeIdToProductIdMap[storeId]!!
                    // Consumability comes from the config and defaults to true when the entry is
                    // missing.
                    val consumable = iapConfig.catalog[internalId]?.consumable ?: true
                    // The price arrives in micros and is divided into units. For example,
                    // 1_990_000 becomes 1.99 and is formatted as "1.99". A product without
                    // one-time offer details yields 0 and "0.00".
                    val price =
                        ((it.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L) / 1_000_000F)
                    val currencyCode = it.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""

                    resultProducts[internalId] = IAPMobileStoreCatalogProduct(
                        it.name, it.description, storeId, consumable,
                        internalId, String.format("%.2f", price), currencyCode, it
                    )
                }
            }

            // This also runs when the query failed, so the catalog becomes an empty map and the
            // caller still receives success with no products.
            catalog = resultProducts
            nativeBridge.callbackSuccess(callbackId, resultProducts)
        }
    }

    override fun buyProduct(callbackId: String, productId: String) {
        // getCatalog must have run first. An unknown product id or a null catalog yields null, and
        // the cast then throws.
        val productDetails = catalog?.get(productId)?.concreteProduct as ProductDetails

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails).build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList).build()

        val result = billingClient.launchBillingFlow(activity, billingFlowParams)

        // launchBillingFlow only reports whether the flow started. The purchase outcome arrives
        // later in billingClientListener, which finds the caller through the ids stored below.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            nativeBridge.callbackErrorBillingResult(callbackId, result)
        } else {
            pendingRequest = callbackId
            pendingRequests[productId] = callbackId
        }
    }

    // Consumable products are consumed and all others are acknowledged. Both paths finish in
    // basicCallback, which answers the caller once.
    override fun consumeProduct(callbackId: String, productId: String, purchaseToken: String) {
        val catalogProduct = catalog?.get(productId)

        if (catalogProduct == null) {
            nativeBridge.callbackError(
                callbackId,
                "consumeproduct_product_notfound",
                "Product not found"
            )
            return
        }

        // The stored token is removed whatever the result, before the caller is answered.
        val basicCallback: (BillingResult) -> Unit = {
            removePendingTransaction(purchaseToken)
            if (it.responseCode == BillingClient.BillingResponseCode.OK)
                nativeBridge.callbackSuccess(callbackId, true)
            else
                nativeBridge.callbackErrorBillingResult(callbackId, it)
        }

        if (catalogProduct.consumable) {
            val consumableParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()

            val listener = ConsumeResponseListener { result: BillingResult, _: String ->
                basicCallback.invoke(result)
            }

            billingClient.consumeAsync(consumableParams, listener)
        } else {
            val params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()

            billingClient.acknowledgePurchase(params) {
                basicCallback.invoke(it)
            }
        }
    }

    override fun getProduct(callbackId: String, productId: String) {
        // Answers from the catalog that getCatalog loaded last.
        val catalogProduct = catalog?.get(productId)

        if (catalogProduct == null) {
            nativeBridge.callbackError(callbackId, "getproduct_product_notfound", "Product not found")
        } else {
            nativeBridge.callbackSuccess(callbackId, catalogProduct)
        }
    }

    // Lists only owned INAPP purchases in the PURCHASED state. Because each purchase's entries are
    // inserted at index 0, the result reverses the client's order. For example, purchases A then B
    // give B's entries followed by A's.
    override fun getPurchases(callbackId : String) {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { result, purchaseList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                var productsResult: ArrayList<Any?> = ArrayList()

                purchaseList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach {
                        val purchases = IAPPurchasePlayStore.fromPurchase(it)
                        productsResult.addAll(0, purchases)
                    }

                nativeBridge.callbackSuccess(callbackId, productsResult)
            } else {
                nativeBridge.callbackErrorBillingResult(callbackId, result)
            }
        }
    }

    // Works the same way as getPurchases but keeps only PENDING purchases. It is not an
    // IIAPProvider override, so callers must hold this class directly.
    fun getPendingPurchases(callbackId : String) {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { result, purchaseList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                var productsResult: ArrayList<Any?> = ArrayList()

                purchaseList.filter { it.purchaseState == Purchase.PurchaseState.PENDING }
                    .forEach {
                        val purchases = IAPPurchasePlayStore.fromPurchase(it)
                        productsResult.addAll(0, purchases)
                    }

                nativeBridge.callbackSuccess(callbackId, productsResult)
            } else {
                nativeBridge.callbackErrorBillingResult(callbackId, result)
            }
        }
    }
}
