/*
 * Holds one in-app purchase record: product id, purchase id and receipt are required, and the
 * other five fields may be null.
 */
package com.evdero.baseutils

data class IAPurchase(
        val productId: String,
        val purchaseId: String,
        val transactionReceipt: IAPTransactionReceipt,
        val orderId: String?,
        val purchaseTime: String?,
        val quantity: String?,
        val transactionId: String?,
        val channelId: String?
)
