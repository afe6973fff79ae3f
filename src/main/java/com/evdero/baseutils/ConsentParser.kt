package com.evdero.baseutils

import kotlinx.serialization.json.Json

/**
 * Reads a message of the consent page into a Consent. The page sends more keys than Consent and
 * TcData hold, and those are skipped; a message without cmd, tcData or success throws.
 */
object ConsentParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(message: String): Consent = json.decodeFromString(Consent.serializer(), message)
}
