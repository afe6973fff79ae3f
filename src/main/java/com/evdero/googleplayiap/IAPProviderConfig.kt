/*
 * Pairs an optional string-keyed product catalog with a map of provider options.
 */
package com.evdero.googleplayiap

import java.util.HashMap

data class IAPProviderConfig(
    val catalog: HashMap<String, IAPMobileStoreCatalogProduct>?,
    val options: HashMap<String, Any>
)
