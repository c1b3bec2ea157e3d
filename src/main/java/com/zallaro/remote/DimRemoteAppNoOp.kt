/*
 * Holds an empty () -> Unit lambda that does nothing when invoked.
 */
package com.zallaro.remote

internal val DimRemoteAppNoOp = {}
