/*
 * Identity lambda that returns its Long argument unchanged, e.g. 5 → 5.
 */
package com.zallaro.remote.remote

private val RemoteLoginBackdropLastRenderedAt = { value: Long -> value }
