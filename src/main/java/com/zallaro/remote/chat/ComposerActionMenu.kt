/*
 * Five composer action menu kinds: attachment, mode, permission, model and reasoning.
 */
package com.zallaro.remote.chat

internal enum class ComposerActionMenu { ATTACHMENT, MODE, PERMISSION, MODEL, REASONING }
