/*
 * Holds a transaction receipt string together with its signature string.
 */
package com.evdero.baseutils

data class IAPTransactionReceipt(
    val signature: String,
    val receipt : String
);
