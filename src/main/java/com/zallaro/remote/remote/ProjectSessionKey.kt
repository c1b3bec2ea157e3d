/*
 * Builds a session key from the project id, a colon and the session id, for example "p1:s7".
 */
package com.zallaro.remote.remote

private class ProjectSessionKey(
    private val project: RemoteProjectUi,
) : (RemoteSessionUi) -> String {
    override fun invoke(session: RemoteSessionUi): String = "${project.id}:${session.id}"
}
