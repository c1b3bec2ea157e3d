/*
 * Pairs an environment name with a base URL and reports whether a URL is set.
 */
package com.zallaro.remote.data.remote

data class RemoteManagerConfig(
    val environment: String,
    val baseUrl: String
) {
    /**
     * A whitespace-only URL counts as unset, and environment is never checked.
     */
    val isConfigured: Boolean get() = baseUrl.isNotBlank()
}
