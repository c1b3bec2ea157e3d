/*
 * Describes one selectable setting entry by id, display label and subtitle.
 */
package com.zallaro.remote.chat

data class ChatSettingOption(
    val id: String,
    val label: String,
    val subtitle: String
)
