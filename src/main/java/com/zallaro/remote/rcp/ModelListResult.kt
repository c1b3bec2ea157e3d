/*
 * Holds a serializable model-list response with a required providers list and a selection that
 * defaults to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ModelListResult(
    val providers: List<RemoteModelProvider>,
    val selection: RemoteModelSelection? = null,
)
