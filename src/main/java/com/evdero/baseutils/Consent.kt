/*
 * Consent result that ConsentWebView hands to ConsentManager.
 */
package com.evdero.baseutils

import kotlinx.serialization.Serializable

@Serializable
data class Consent(
    val cmd: String,
    val tcData: TcData,
    val success: Boolean)
