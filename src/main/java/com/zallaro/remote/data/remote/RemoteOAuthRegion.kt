/*
 * Names the two OAuth regions, CN and GLOBAL.
 */
package com.zallaro.remote.data.remote

enum class RemoteOAuthRegion {
    CN,
    GLOBAL,
}
