/*
 * Declares in-app purchase operations. Each takes a callbackId first and returns nothing, so any
 * result has to be delivered separately under that id.
 */
package com.evdero.baseutils

interface IIAPProvider {
    fun initialize(callbackId: String)
    fun getCatalog(callbackId: String, iapConfig: String)
    fun getPurchases(callbackId: String)
    fun buyProduct(callbackId: String, productId: String)
    fun consumeProduct(callbackId: String, productId: String, purchaseToken: String)
    fun getProduct(callbackId: String, productId: String)
}
