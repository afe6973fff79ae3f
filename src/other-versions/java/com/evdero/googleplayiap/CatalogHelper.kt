/*
 * Turns the iapConfig catalog sent from JavaScript into a Play Billing product query and reports
 * the store's details back to the caller. getCatalog reads the catalog and maps each store id back
 * to its catalog key. It then queries the in-app products asynchronously, and in the callback
 * rebuilds each entry with store prices before answering the JSCall with the JSON map. One shared
 * Gson instance both parses the config and writes the result.
 */
package com.evdero.googleplayiap

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.evdero.shared.JSCall
import com.google.gson.Gson
import org.json.JSONObject

object CatalogHelper : ICatalogHelper {
    private val gson = Gson()

    private fun getCatalogFromJson(config: JSONObject): HashMap<String, IAPMobileStoreCatalogProduct> {
        // Converts to a map and then to JSON so Gson can bind the JSONObject to IAPProviderConfig,
        // and only its catalog is kept.
        val jsonString = gson.toJson(JSCall.toMap(config))
        return gson.fromJson(jsonString, IAPProviderConfig::class.java).catalog
    }

    override fun getCatalog(
        c: JSCall,
        activity: Activity,
        billingClient: BillingClient
    ): HashMap<String, ProductDetails> {
        val iapConfig = c.getJSONObject("iapConfig")

        val catalog = getCatalogFromJson(iapConfig)
        if (catalog.isNullOrEmpty()) {
            c.done("result", "{}")
            return hashMapOf()
        }

        val storeIdToCatalogKey = hashMapOf<String, String>()
        val skuInAppMap = hashMapOf<String, ProductDetails>()
        val skuList = ArrayList<QueryProductDetailsParams.Product>(catalog.size)
        for ((key, value) in catalog) {
            // If two entries share a storeId, the later key wins this reverse lookup.
            storeIdToCatalogKey[value.storeId] = key
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(value.storeId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build())
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult,
                                                                            skuDetailsList: List<ProductDetails> ->
            val billingResponseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            val reducedMap = hashMapOf<String, IAPMobileStoreCatalogProduct>()
            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                for (skuDetail in skuDetailsList) {
                    val skuId = skuDetail.productId
                    // The !! assumes each returned product id was requested, and an unknown id
                    // throws inside the callback.
                    val catalogKey = storeIdToCatalogKey[skuId]!!
                    val product = catalog[catalogKey]
                    val consumable = product?.consumable ?: true
                    // Converts micros to units, so 1990000 becomes 1.99 and is formatted below as
                    // "1.99". Without one-time offer details the price is 0, and the currency and
                    // localized price are empty.
                    val price = (skuDetail.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0).toFloat().div(1000000f)
                    val currency = skuDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
                    val localizedPrice = skuDetail.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                    val name = skuDetail.name
                    val description = skuDetail.description
                    reducedMap[catalogKey] = IAPMobileStoreCatalogProduct(
                        name,
                        description,
                        skuId,
                        consumable,
                        catalogKey,
                        "%.2f".format(price),
                        currency,
                        skuDetail,
                        localizedPrice
                    )
                    skuInAppMap[skuId] = skuDetail
                }
            } else {
                // A failed query still answers the JSCall below, with the empty map serialized as
                // {}.
                Log.e("CatalogHelper", debugMessage)
            }

            c.done("result", gson.toJson(reducedMap))
        }
        // The callback fills this map, so it may still be empty when returned and gains entries
        // only after a successful query.
        return skuInAppMap
    }

    fun getGson() : Gson {
        return gson
    }
}
