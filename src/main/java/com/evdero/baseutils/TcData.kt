package com.evdero.baseutils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Serializable so kotlinx.serialization can decode it from JSON.
 */
@Serializable
data class TcData(val eventStatus: String) {
    /**
     * The JSON text of this tcData, as the "consentChanged" event hands it to the page.
     */
    fun toJSON(): String = Json.encodeToString(serializer(), this)
}
