/*
 * Serializable ping parameters with no properties, so they encode as an empty object.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
class RcpPingParams
