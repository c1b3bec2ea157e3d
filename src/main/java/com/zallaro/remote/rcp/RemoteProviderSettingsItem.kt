/*
 * Checks a serializable provider settings record as it is built, so each instance has a non-blank
 * id and name, a known status, a non-negative version, either no manager or "account", and model
 * counts that agree with its model list.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/** Provider settings item. */
@Serializable
public data class RemoteProviderSettingsItem(
    public val id: String,
    public val name: String,
    public val status: String,
    public val enabled: Boolean,
    public val providerVersion: Long,
    public val managedBy: String? = null,
    public val credentialConfigured: Boolean,
    public val enabledModelCount: Int,
    public val modelCount: Int,
    public val actions: RemoteProviderActionSet,
    public val models: List<RemoteProviderSettingsModel>,
) {
    init {
        require(id.isNotBlank()) { "Provider id is required" }
        require(name.isNotBlank()) { "Provider name is required" }
        // Any status outside these four strings makes require throw IllegalArgumentException.
        require(status in setOf("connected", "disconnected", "disabled", "error")) {
            "Unknown provider status: $status"
        }
        require(providerVersion >= 0L) { "Provider version must be non-negative" }
        require(managedBy == null || managedBy == "account") {
            "Unknown provider manager: $managedBy"
        }
        require(enabledModelCount >= 0 && modelCount >= 0) { "Invalid provider model counts" }
        // Both counts must match the list: three models with two enabled need modelCount 3 and
        // enabledModelCount 2.
        require(models.size == modelCount) { "Provider model count does not match models" }
        require(enabledModelCount == models.count { it.enabled }) {
            "Enabled provider model count does not match models"
        }
        // A repeated model id makes the distinct list shorter than models, so construction fails.
        require(models.map { it.id }.distinct().size == models.size) { "Provider model ids must be unique" }
    }
}
