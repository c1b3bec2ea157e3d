package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal class SessionToKeyPair(private val project: RemoteProjectUi) :
    Lambda<Pair<String, String>>(1),
    (RemoteSessionUi) -> Pair<String, String> {
    /**
     * The key comes from the captured project together with the session id.
     */
    override fun invoke(session: RemoteSessionUi): Pair<String, String> =
        remoteSessionCacheKey(project, session.id) to activityMarker(session)
}
