/*
 * Maps an outgoing attachment to its name as a character sequence.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment

private object AttachmentNameText : (OutgoingAttachment) -> CharSequence {
    override fun invoke(attachment: OutgoingAttachment): CharSequence = attachment.name
}
