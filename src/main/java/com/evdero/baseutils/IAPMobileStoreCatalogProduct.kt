/*
 * Holds one store catalog product, with its price kept as a string beside its currency code.
 */
package com.evdero.baseutils

data class IAPMobileStoreCatalogProduct(
    val label: String,
    val description: String,
    val storeId: String,
    val consumable: Boolean,
    val trackingName: String,
    val priceValue: String,
    val currencyCode: String,
    val concreteProduct: Any?
);
