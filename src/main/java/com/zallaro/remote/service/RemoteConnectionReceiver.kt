package com.zallaro.remote.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zallaro.remote.logging.AppLogger

class RemoteConnectionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AppLogger.install(context)
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                AppLogger.info(
                    "service",
                    "remote connection receiver requested service start",
                    mapOf("action" to (intent?.action ?: "")),
                )
                RemoteConnectionService.startIfSignedIn(context.applicationContext)
            }
        }
    }
}
