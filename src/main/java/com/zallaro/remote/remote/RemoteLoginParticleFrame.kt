/*
 * Holds one particle's position, depth and radius in dp for a drawn frame.
 */
package com.zallaro.remote.remote

data class RemoteLoginParticleFrame(
    val x: Float,
    val y: Float,
    val depth: Float,
    val radiusDp: Float,
)
