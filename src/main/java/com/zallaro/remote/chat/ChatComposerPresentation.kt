/*
 * Three states for the composer: live, disabled, or showing an offline notice.
 */
package com.zallaro.remote.chat

enum class ChatComposerPresentation {
    LIVE,
    DISABLED,
    OFFLINE_NOTICE,
}
