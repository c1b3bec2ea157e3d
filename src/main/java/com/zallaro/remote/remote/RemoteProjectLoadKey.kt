/*
 * Joins endpointId and sessionsLoaded with a colon, so a change in either gives a different key.
 */
package com.zallaro.remote.remote

private val RemoteProjectLoadKey = { project: RemoteProjectUi ->
    "${project.endpointId}:${project.sessionsLoaded}"
}
