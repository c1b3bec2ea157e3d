package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal object ProjectSessionKeys : Lambda<Sequence<Pair<String, String>>>(1), (RemoteProjectUi) -> Sequence<Pair<String, String>> {
    /**
     * Yields one (cache key, activity marker) pair per session of this project.
     */
    override fun invoke(project: RemoteProjectUi): Sequence<Pair<String, String>> =
        project.sessions.asSequence().map(SessionToKeyPair(project))
}
