/*
 * Starts the system visual media picker limited to images. The launcher's List<Uri> result type
 * means several picks can come back together, and they arrive through the launcher's callback
 * rather than here.
 */
package com.zallaro.remote.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class ImagePickerAction(private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : Function0<Unit> {
    override fun invoke() {
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
}
