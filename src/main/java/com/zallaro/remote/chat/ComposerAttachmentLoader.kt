/*
 * Holds a context and a content URI so that reading the outgoing attachment can be put off and run
 * later from a coroutine.
 */
package com.zallaro.remote.chat

import android.content.Context
import android.net.Uri
import com.zallaro.remote.rcp.OutgoingAttachment

internal class ComposerAttachmentLoader(private val context: Context, private val uri: Uri) {
    suspend operator fun invoke(): OutgoingAttachment {
        return readComposerAttachment(context, uri)
}
}
