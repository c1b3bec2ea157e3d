/*
 * Identity lambda that passes a Long straight through, e.g. 7 → 7.
 */
package com.zallaro.remote.remote

private val RemoteLoginBackdropNow = { value: Long -> value }
