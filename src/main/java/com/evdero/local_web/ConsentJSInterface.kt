/*
 * Lets page JavaScript open the consent dialog by delegating to the given ConsentManager.
 */
package com.evdero.local_web

import android.webkit.JavascriptInterface
import com.evdero.baseutils.ConsentManager
import com.evdero.baseutils.IGameDelegate

class ConsentJSInterface(val owner: IGameDelegate, val consentManager: ConsentManager) {

    @JavascriptInterface
    fun showConsentDialog() {
        consentManager.showConsentDialog();
    }
    
}
