/*
 * Declares the contract for building a string-keyed map of product details from a JSCall, using an
 * activity and a billing client; implementations may throw JSONException.
 */
package com.evdero.googleplayiap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.evdero.shared.JSCall
import java.util.HashMap
import org.json.JSONException

interface ICatalogHelper {
    @Throws(JSONException::class)
    fun getCatalog(
        data: JSCall,
        activity: Activity,
        client: BillingClient
    ): HashMap<String, ProductDetails>
}
