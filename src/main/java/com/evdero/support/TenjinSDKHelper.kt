/*
 * Holds one shared Tenjin SDK instance: onResume obtains, configures and connects it, and
 * handlePurchase forwards purchase details to it, so purchases are reported only after some
 * onResume call has set the instance.
 */
package com.evdero.support

import android.content.Context
import com.tenjin.android.TenjinSDK

object TenjinSDKHelper {
    /**
     * Null until onResume sets it.
     */
    private var tenjinInstance: TenjinSDK? = null
    fun onResume(context: Context, apiKey: String) {
        try {
            tenjinInstance = TenjinSDK.getInstance(context, apiKey)
            tenjinInstance!!.apply {
                setAppStore(TenjinSDK.AppStoreType.googleplay)
                connect()
            }
        } catch (e: Exception) {
            // Errors are printed, not rethrown, so the caller's resume continues.
            e.printStackTrace()
        }
    }

    /**
     * Called when an Android in-app purchase is completed
     */
    fun handlePurchase(
        sku: String?,
        currencyCode: String,
        quantity: Int,
        priceAsDouble: Double,
        purchaseData: String,
        dataSignature: String
    ) {
        // Does nothing while no instance has been set.
        tenjinInstance?.transaction(
            sku,
            currencyCode,
            1,
            priceAsDouble,
            purchaseData,
            dataSignature
        )
    }
}
