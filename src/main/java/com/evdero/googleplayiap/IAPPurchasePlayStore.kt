/*
 * Turns one Play Billing Purchase into store-neutral purchase records, one per product id in the
 * purchase. Each record gets the same purchase token, the same receipt built from the signature
 * and original JSON, and the same order id.
 */
package com.evdero.googleplayiap

import com.android.billingclient.api.Purchase
import com.evdero.baseutils.IAPTransactionReceipt

data class IAPPurchasePlayStore(
    val productId: String,
    val purchaseId: String,
    val transactionReceipt: IAPTransactionReceipt,
    val orderId: String?,
    val purchaseTime: String?,
    val quantity: String?,
    val transactionId: String?,
    val channelId: String = "google-play",
) {
    companion object {
        fun fromPurchase(purchase: Purchase): List<IAPPurchasePlayStore> {
            val list = mutableListOf<IAPPurchasePlayStore>()
            purchase.products.forEach {
                list.add(
                    IAPPurchasePlayStore(
                        it,
                        purchase.purchaseToken,
                        IAPTransactionReceipt(purchase.signature, purchase.originalJson),
                        purchase.orderId,
                        purchase.purchaseTime.toString(),
                        purchase.quantity.toString(),
                        purchase.orderId,
                    ),
                )
            }
            return list
        }
    }
}
