package com.evdero.baseutils

import android.app.Activity
import android.view.View

object Android {
    /**
     * Immersive full screen: the status and navigation bars stay hidden, and a swipe shows them
     * only for a moment. The layout is laid out as if they were never there.
     */
    @Suppress("DEPRECATION")
    fun hideSystemUI(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
