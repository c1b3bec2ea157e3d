/*
 * Keeps one connection intent per scope key in memory, and remove hands back the dropped entry.
 */
package com.zallaro.remote.remote

internal class RemoteRouteConnectionIntentStore {
    private val intents = mutableMapOf<String, RemoteRouteConnectionIntent>()

    fun update(intent: RemoteRouteConnectionIntent) {
        // A later intent with the same scope key overwrites the earlier one.
        intents[intent.connectionScopeKey] = intent
    }

    fun latest(connectionScopeKey: String): RemoteRouteConnectionIntent? =
        intents[connectionScopeKey]

    fun remove(connectionScopeKey: String): RemoteRouteConnectionIntent? =
        intents.remove(connectionScopeKey)
}
