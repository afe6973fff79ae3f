/*
 * Checks Google Play for an app update and starts either an immediate or a flexible update flow,
 * chosen by the update's priority and staleness. checkAndShowNativeUpdate is the entry point, and
 * its asynchronous success callback calls one of the two private request methods. The flexible
 * path also registers an install-state listener. That listener shows a restart notice and
 * completes the install once the download finishes.
 */
package com.evdero.krunker

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class GooglePlayInAppUpdate(
    private val activity: AppCompatActivity,
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
) {
    private var isStaleUpdateEnabled = false
    private val daysForFlexibleUpdate = 10
    /**
     * Request code given to every update flow, so the flow's result reaches the activity tagged
     * with this value.
     */
    val activityResultCode = 428762312
    /**
     * Priorities at or above this value go to the immediate flow; Play priorities run from 0 to 5,
     * so only 5 qualifies.
     */
    val immediatePriority = 5

    fun checkAndShowNativeUpdate() {
        // The info arrives asynchronously, and nothing runs on failure because only a success
        // listener is attached.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val updateAvailability = appUpdateInfo.updateAvailability()
            val updatePriority = appUpdateInfo.updatePriority()
            val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
            // A null staleness means no stale version is known, so it counts as not stale; for
            // example, 12 days gives true and 9 gives false.
            val isStale = stalenessDays != null && stalenessDays >= daysForFlexibleUpdate

            if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
                // With isStaleUpdateEnabled false, the staleness test always passes, so priority 3
                // goes to the flexible flow at any staleness and priority 5 goes to the immediate
                // flow.
                if (updatePriority < immediatePriority && (!isStaleUpdateEnabled || isStale)) {
                    requestFlexibleUpdate(appUpdateInfo)
                } else if (updatePriority >= immediatePriority) {
                    requestImmediateUpdate(appUpdateInfo)
                }
            }
        }
    }

    private fun requestImmediateUpdate(appUpdateInfo: AppUpdateInfo) {
        val updateOptions = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo, activity, updateOptions, activityResultCode
        )
    }

    private fun requestFlexibleUpdate(appUpdateInfo: AppUpdateInfo) {
        val updateOptions = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo, activity, updateOptions, activityResultCode
        )

        val appFlexibleUpdateMessageToast = Toast.makeText(
            activity,
            "The application will restart automatically", Toast.LENGTH_LONG
        )

        // A new listener is registered on each flexible request; it unregisters itself once the
        // update is downloaded.
        lateinit var listener: InstallStateUpdatedListener
        // Declaring the listener lateinit lets the lambda refer to itself so it can unregister.
        listener = InstallStateUpdatedListener { installState ->
            if (installState.installStatus() == InstallStatus.PENDING) {
                // The toast is shown on every PENDING event this listener receives.
                appFlexibleUpdateMessageToast.show()
            }

            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                // Download finished: hide the notice and install right away
                appFlexibleUpdateMessageToast.cancel()
                appUpdateManager.unregisterListener(listener)
                // The listener is unregistered first because completeUpdate installs the update
                // and restarts the app.
                appUpdateManager.completeUpdate()
            }
        }

        // Add the listener to appUpdateManager
        appUpdateManager.registerListener(listener)
    }
}
