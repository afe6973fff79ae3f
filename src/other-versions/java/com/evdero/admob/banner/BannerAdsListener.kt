package com.evdero.admob.banner

import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Wraps one banner AdView placed inside the container layout, bottom-anchored beneath the web
 * view; the web view is re-constrained to sit above it while shown.
 */
class BannerAdsListener(private val containerViewId: Int, private val webViewContainerId: Int) {
  private val TAG = "FRVR-Admob-banner"
  
  /**
   * These lateinit fields are only set by addView, so calling hide before load throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var adView: AdView
  private lateinit var containerView: ConstraintLayout
  private lateinit var webView: WebView
  private lateinit var frame: ConstraintLayout

  // Function to handle the error and report it to the JSCall
  private fun reportError(c: JSCall?, adError: AdError) {
    Log.i(TAG, "Interstitial ad failed to load.")
  
    // A null callback still logs the failure but reports nothing to the JS side.
    if (c == null) return
    val  code = adError.code
    when (code) {
      // Something happened internally; for instance, an invalid response was received from the ad
      // server.
        AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
          // Handle internal error
          c.done("event", "internalerror", "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server")
        }
      // The ad request was invalid; for instance, the ad unit ID was incorrect.
        AdRequest.ERROR_CODE_INVALID_REQUEST -> {
          // Handle invalid request
          c.done("event", "invalidrequest", "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect")
        }
      // The ad request was unsuccessful due to network connectivity.
        AdRequest.ERROR_CODE_NETWORK_ERROR -> {
          // Handle network error
          c.done("event", "networkerror", "result", false, "message", "The ad request was unsuccessful due to network connectivity")
          
        }
      // The ad request was successful, but no ad was returned due to lack of ad inventory.
        AdRequest.ERROR_CODE_NO_FILL -> {
          // Handle no fill
          c.done("event", "nofill", "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory")   
        }
      // The mediation adapter did not fill the ad request.
        AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> {
          // Handle mediation no fill
          c.done("event", "mediationnofill", "result", false, "message", "The mediation adapter did not fill the ad request")   
        }
      // The ad request was not made due to a missing app ID.
        AdRequest.ERROR_CODE_APP_ID_MISSING -> {
          // Handle app id missing error
          c.done("event", "appidmissing", "result", false, "message", "The ad request was not made due to a missing app ID")
        }
      else -> {
        // Handle other errors
        c.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: $code")
      }
    }
  }

  // Function to load a banner ad
  fun load(c: JSCall?, activity: AppCompatActivity) {

    addView(activity)
    // The listener is attached before loadAd so that neither a load nor a failure callback is
    // missed.
    adView.adListener = object : AdListener() {
      
      override fun onAdFailedToLoad(adError: LoadAdError) {
        // Call the common error handling method
        reportError(c, adError)
      }

      // Unlike the failure path, this does not check c for null, so a null callback throws here
      // once an ad loads.
      override fun onAdLoaded() {
        // Ad successfully loaded.
        c!!.done("event", "adloaded", "result", true)
      }
    }
    // An empty builder makes a request with default targeting.
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
  }
  // Function to hide the banner ad
  fun hide() {
    // Removing the ad view drops the web view's bottomToTop target, so the web view is re-anchored
    // to the parent bottom below.
    containerView.removeView(adView);
    adView.destroy()
    webView.layoutParams = ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.MATCH_PARENT)
    // The web view's existing params are modified in place, so bottomToTop set while showing is
    // still present alongside bottomToBottom.
    webView.layoutParams = webViewLayoutParams(false)
  }

  private fun addViewTest(activity: AppCompatActivity) {
    // Create a new ConstraintLayout dynamically
    frame = ConstraintLayout(activity)
    frame.id = containerViewId
    adView = AdView(activity)
    adView.adSize = AdSize.SMART_BANNER
    adView.adUnitId = GoogleBannerAds.adUnitId
    adView.id = View.generateViewId()
    adView.layoutParams = bannerAdLayoutParams()

    frame.layoutParams = ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.MATCH_PARENT)
    
    // Add the ad view to the frame
    frame.addView(adView)
  }

  /**
   * Must run on the UI thread, since it reads and changes the activity's view hierarchy.
   */
  private fun addView(activity: AppCompatActivity) {
    // Look up the container and the web view in the activity's layout.
    containerView = activity.findViewById(containerViewId);
    webView = activity.findViewById(webViewContainerId)

    // Create a new ad view.
    adView = AdView(activity)

    // Set the ad view's size and ad unit ID.
    adView.adSize = com.google.android.gms.ads.AdSize.SMART_BANNER
    // Read from the companion, so bannerInit must have assigned it before this runs.
    adView.adUnitId = GoogleBannerAds.adUnitId
    // Generate and set an id for the ad view
    adView.id = View.generateViewId()

    adView.layoutParams = bannerAdLayoutParams()

    // Runs after adView.id is set, because the web view's bottom constraint targets that id.
    webView.layoutParams = webViewLayoutParams(true)
   
    containerView.addView(adView)
  }

  private fun bannerAdLayoutParams(): ConstraintLayout.LayoutParams {
    // Set the layout parameters for the ad view
    val layoutParams = ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.WRAP_CONTENT)
    // Position the ad view at the bottom and center of the layout
    layoutParams.topToBottom = webViewContainerId
    // With top tied to the web view's bottom and bottom tied to the parent, the banner fills the
    // gap under the web view.
    layoutParams.bottomToBottom =
      ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.startToStart =
      ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    return layoutParams
  }
  // Anchors the web view above the ad view when shown, otherwise to the parent's bottom
  private fun webViewLayoutParams(show: Boolean): ConstraintLayout.LayoutParams {
    // The cast throws ClassCastException unless the web view's parent is a ConstraintLayout.
    val layoutParams = webView.layoutParams as ConstraintLayout.LayoutParams
    if (show) {
      layoutParams.bottomToTop = adView.id
    } else {
      layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    }
    return layoutParams
  }
}
