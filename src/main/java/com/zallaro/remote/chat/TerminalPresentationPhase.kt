/*
 * Internal enum of three terminal presentation phases, declared as RUNNING, SYNCING, SETTLED.
 */
package com.zallaro.remote.chat

internal enum class TerminalPresentationPhase { RUNNING, SYNCING, SETTLED }
