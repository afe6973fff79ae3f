/*
 * Bridges page JavaScript to the in-app purchase provider. Each call passes the page's callbackId
 * straight through, so the provider can answer asynchronously instead of through a return value.
 * restorePurchases and getPurchases both map to the same provider call, and requestPayment maps to
 * buyProduct.
 */
package com.evdero.local_web

import android.webkit.JavascriptInterface
import com.evdero.baseutils.IIAPProvider

class IAPJSInterface(private val iapProvider: IIAPProvider) {

    @JavascriptInterface
    fun initialise(callbackId:String) {
        iapProvider.initialize(callbackId)
    }

    @JavascriptInterface
    fun getCatalog(callbackId: String, iapConfig: String) {
        iapProvider.getCatalog(callbackId, iapConfig)
    }

    @JavascriptInterface
    fun requestPayment(callbackId: String, productId: String) {
        iapProvider.buyProduct(callbackId, productId)
    }

    @JavascriptInterface
    fun consumeProduct(callbackId: String, productId: String, purchaseToken: String) {
        iapProvider.consumeProduct(callbackId, productId, purchaseToken)
    }

    @JavascriptInterface
    fun restorePurchases(callbackId: String) {
        iapProvider.getPurchases(callbackId)
    }

    @JavascriptInterface
    fun getPurchases(callbackId: String) {
        iapProvider.getPurchases(callbackId)
    }

    @JavascriptInterface
    fun getProduct(callbackId: String, productId: String) {
        iapProvider.getProduct(callbackId, productId)
    }
}
