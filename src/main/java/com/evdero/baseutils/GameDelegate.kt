/*
 * Contract for resize checks and for initialising, invalidating and holding a string-keyed payload
 * map.
 */
package com.evdero.baseutils

interface GameDelegate {
    fun hasResizeHappenned(): Boolean
    fun initFBPayload()
    fun invalidadeFBPayload()
    var FBPayload: Map<String, Any?>
}
