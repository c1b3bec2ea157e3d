package com.zallaro.remote.chat

/**
 * Public, unlike ComposerActionMenu; reordering entries changes their ordinals.
 */
enum class ComposerActivityKind { TODO, AGENT, WORKFLOW, BACKGROUND_TASK }
