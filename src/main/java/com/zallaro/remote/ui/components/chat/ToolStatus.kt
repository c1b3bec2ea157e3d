package com.zallaro.remote.ui.components.chat

/** Lifecycle state of a tool invocation. */
enum class ToolStatus { STARTED, COMPLETED, FAILED }
