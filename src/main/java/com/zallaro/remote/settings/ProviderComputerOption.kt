/*
 * Data class pairing a computer's id and name with online status.
 */
package com.zallaro.remote.settings

data class ProviderComputerOption(
    val id: String,
    val name: String,
    val online: Boolean
)
