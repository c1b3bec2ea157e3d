/*
 * Pairs a lifecycle cause with the epoch it applies to, for subscribers.
 */
package com.zallaro.remote.data

data class RemoteLifecycleIntent(val cause: RemoteLifecycleCause, val lifecycleEpoch: Long)
