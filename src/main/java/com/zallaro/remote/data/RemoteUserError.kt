/*
 * Holds a non-blank user-facing message plus optional route identifiers, checked at construction.
 * A caller can test whether the error belongs to a given route, where each unset identifier
 * accepts any value.
 */
package com.zallaro.remote.data

/** User-facing remote failure with optional route identity. */
data class RemoteUserError(
    val message: String,
    val computerId: String? = null,
    val projectId: String? = null,
    val endpointId: String? = null,
    val sessionId: String? = null,
) {
    /**
     * Null identifiers are allowed, but any supplied one must be non-blank, so an empty string
     * cannot stand in for "unset".
     */
    init {
        require(message.isNotBlank()) { "message is required" }
        computerId?.let { require(it.isNotBlank()) { "computerId is required" } }
        projectId?.let { require(it.isNotBlank()) { "projectId is required" } }
        endpointId?.let { require(it.isNotBlank()) { "endpointId is required" } }
        sessionId?.let { require(it.isNotBlank()) { "sessionId is required" } }
    }

    /** Whether every route component set on this error matches the given route. */
    fun matchesRoute(
        computerId: String?,
        projectId: String?,
        endpointId: String?,
        sessionId: String?,
    ): Boolean {
        // A null field matches anything, while a set field needs an exact match. An error with
        // only computerId "c1" matches ("c1", null, "e", "s") but not ("c2", ...) or (null, ...).
        return (this.computerId == null || this.computerId == computerId) &&
            (this.projectId == null || this.projectId == projectId) &&
            (
                this.endpointId == null || this.endpointId == endpointId
                ) &&
            (
                this.sessionId == null || this.sessionId == sessionId
                )
    }
}
