/*
 * Exposes a project's session list as a lazily evaluated sequence.
 */
package com.zallaro.remote.remote

private val RemoteProjectUi.findSessionSessions: Sequence<RemoteSessionUi>
    get() = sessions.asSequence()
