/*
 * Handles the boot-completed broadcast by deciding whether to open MainActivity. It loads the
 * stored dedicated-mode state, checks whether the home role is held, and passes both to
 * DedicatedModeBootDecision. Only a fallback decision continues. On Android 10 and above the
 * launch also needs overlay permission, and a failed start is logged instead of thrown.
 */
package com.sellavia.talkhelper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.sellavia.talkhelper.dedicated.DedicatedModeBootDecision
import com.sellavia.talkhelper.dedicated.DedicatedModeStore
import com.sellavia.talkhelper.dedicated.HomeRoleDetector

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        val appContext = context.applicationContext!!
        val loadedMode = DedicatedModeStore(appContext).load()
        val shouldFallback = DedicatedModeBootDecision.shouldUseFallback(
            loadedMode.enabled,
            HomeRoleDetector.isHeld(appContext)
        )
        if (!shouldFallback) {
            return
        }
        // Without the overlay grant, an app in the background generally cannot start activities on
        // API 29+, so the launch is skipped without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(appContext)) {
            return
        }
        // NEW_TASK is required when starting from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance.
        val launchIntent = Intent(appContext, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        runCatching {
            appContext.startActivity(launchIntent)
        }.exceptionOrNull()?.let { error ->
            Log.e(TAG, "Unable to launch caption activity after boot", error)
        }
    }

    private companion object {
        const val TAG = "TalkHelperBoot"
    }
}
