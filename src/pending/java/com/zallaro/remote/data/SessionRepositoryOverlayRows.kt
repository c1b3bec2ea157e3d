package com.zallaro.remote.data

import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.rcp.SessionSummary

/** Binds [projectionVersion] to a row builder so it can be handed to the session list overlay. */
internal class OverlayRowFromSummary(
    private val projectionVersion: Long?,
    private val rowFromSummary: (Long?, SessionSummary, String, SessionEntity?, String?) -> SessionEntity,
) : (SessionSummary, String, SessionEntity?, String?) -> SessionEntity {
    /**
     * Passes the bound projectionVersion, null included, as the first argument, so every overlay
     * row uses one version.
     */
    override fun invoke(
        summary: SessionSummary,
        localSessionId: String,
        existing: SessionEntity?,
        parentLocalSessionId: String?,
    ): SessionEntity = rowFromSummary(projectionVersion, summary, localSessionId, existing, parentLocalSessionId)
}
