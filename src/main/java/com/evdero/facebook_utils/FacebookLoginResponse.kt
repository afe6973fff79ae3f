/*
 * Holds a login outcome: token details on success, or only an error message with every other field
 * null.
 */
package com.evdero.facebook_utils

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

import java.util.Date

data class FacebookLoginResponse(
    val token: String?,
    val expiration: Date?,
    val userId: String?,
    val signature: String?,
    var errorMessage: String?,
) {
    constructor(errorMessage: String) : this(null, null, null, null, errorMessage)

    /**
     * Signature stays null when no authentication token is given.
     */
    constructor(accessToken: AccessToken, authenticationToken: AuthenticationToken?) : this(
        accessToken.token,
        accessToken.expires,
        accessToken.userId,
        authenticationToken?.signature,
        null,
    )
}
