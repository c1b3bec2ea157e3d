/*
 * Groups text values, including per-index agent labels, used together for agent activity display.
 */
package com.zallaro.remote.chat

data class AgentActivityStrings(
    val indexedAgentLabels: List<String>,
    val countLabel: String,
    val expandedState: String,
    val collapsedState: String,
    val title: String,
    val running: String,
    val more: String,
    val stop: String,
)
