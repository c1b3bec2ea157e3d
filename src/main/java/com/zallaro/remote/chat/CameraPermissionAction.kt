/*
 * Gives the composer a no-argument camera action that checks the camera runtime permission on
 * every call. When it is granted, the capture messages, camera launcher, pending photo path state
 * and toast go to launchCamera. Otherwise the class only starts the permission request, whose
 * result comes back through that launcher's own callback.
 */
package com.zallaro.remote.chat

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.zallaro.remote.ui.components.DimToastState

internal class CameraPermissionAction(private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val photoCaptureFailedMessage: String,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUnavailableMessage: String, private val pendingCameraPath: MutableState<String?>,
    private val toast: DimToastState,
) : Function0<Unit> {
    override fun invoke() {
        // Opens the camera right away when permission is already granted, otherwise requests it first.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            launchCamera(context, photoCaptureFailedMessage, cameraLauncher,
                cameraUnavailableMessage, pendingCameraPath, toast)
            // Returning here keeps a call that already has permission from also firing the
            // permission request.
            return
        }
        cameraPermissionLauncher.launch("android.permission.CAMERA")
}
}
