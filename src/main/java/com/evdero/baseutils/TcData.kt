package com.evdero.baseutils

import kotlinx.serialization.Serializable

/**
 * Serializable so kotlinx.serialization can decode it from JSON.
 */
@Serializable
data class TcData(val eventStatus: String)
