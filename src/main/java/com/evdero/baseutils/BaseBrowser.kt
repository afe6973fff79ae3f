/*
 * Abstract browser wrapper: exposes a view, loads URLs, runs JavaScript and forwards pause/resume.
 */
package com.evdero.baseutils

import android.view.View

abstract class BaseBrowser {

    abstract fun getView(): View
    abstract fun loadUrl(url: String)
    abstract fun executeJavascript(javascript: String)
    abstract fun onPause()
    abstract fun onResume()
}
