/*
 * Pairs a product catalog keyed by string with provider-specific options.
 */
package com.evdero.baseutils

import java.util.HashMap

data class IAPProviderConfig(
    val catalog: HashMap<String, IAPMobileStoreCatalogProduct>,
    val options: HashMap<String, Any>       // provider specific config
);
