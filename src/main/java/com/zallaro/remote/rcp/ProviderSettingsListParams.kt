/*
 * Serializable class with no properties, so JSON encodes it as an empty object.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
public class ProviderSettingsListParams
