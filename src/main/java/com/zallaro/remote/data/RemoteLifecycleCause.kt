/*
 * Lists the triggers that make the lifecycle coordinator re-check remote links.
 */
package com.zallaro.remote.data

enum class RemoteLifecycleCause { APP_LAUNCH, FOREGROUND, NETWORK_CHANGED, MAINTENANCE, USER_RETRY }
