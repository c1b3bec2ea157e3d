/*
 * Lists five kinds of row content: text, work, image, file and status.
 */
package com.zallaro.remote.chat

internal enum class MessageRowContentKind {
    TEXT,
    WORK,
    IMAGE,
    FILE,
    STATUS,
}
