/*
 * Builds a predicate matching projects whose endpointId equals the given identifier.
 */
package com.zallaro.remote.remote

private fun FindSessionMatchingEndpoint(endpointId: String): (RemoteProjectUi) -> Boolean = {
    it.endpointId == endpointId
}
