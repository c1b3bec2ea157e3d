/*
 * Serializable parameter type with no properties, so it encodes with no fields.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
class SessionListParams
