/*
 * Holds one store catalog entry: its labels, store id, consumable flag, price and currency
 * strings, and the store's product object.
 */
package com.evdero.googleplayiap

data class IAPMobileStoreCatalogProduct(
    val label: String,
    val description: String,
    val storeId: String,
    val consumable: Boolean,
    val trackingName: String,
    val priceValue: String,
    val currencyCode: String,
    val concreteProduct: Any?,
    val localizedPrice: String,
)
