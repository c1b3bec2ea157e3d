/*
 * Holds a particle's starting position, depth, radius in dp and movement speed.
 */
package com.zallaro.remote.remote

data class RemoteLoginParticleSeed(
    val x: Float,
    val y: Float,
    val depth: Float,
    val radiusDp: Float,
    val speed: Float,
)
