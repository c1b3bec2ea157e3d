/*
 * Starts the document picker with COMPOSER_FILE_MIME_TYPES as the accepted types, and the chosen
 * URIs come back as a list to the launcher's callback.
 */
package com.zallaro.remote.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class FilePickerAction(private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : Function0<Unit> {
    override fun invoke() {
        filePicker.launch(COMPOSER_FILE_MIME_TYPES)
}
}
