package com.zallaro.remote.rcp

import kotlinx.serialization.json.Json

class RcpClient {
    internal val v2Json: Json

    /**
     * Sends a ProviderSettingsListParams built only from its defaults, so the request carries no
     * caller input.
     */
    suspend fun providerSettingsList(): ProviderSettingsSnapshot {
        return try {
            decodeProviderSettings(
                ProviderSettingsSnapshot.serializer(),
                send(
                    "provider.settings.list",
                    v2Json.encodeToJsonElement(
                        ProviderSettingsListParams.serializer(),
                        ProviderSettingsListParams(),
                    ),
                )
            )
        } catch (e: RcpRequestException) {
            // Any RcpRequestException from the send or the decode is passed to
            // validateProviderSettingsFailure, and whatever it returns is thrown. Other exception
            // types propagate unchanged.
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * expectedProviderVersion is forwarded as given. Zero, negative or stale values are not
     * checked here, and any rejection has to come back from the remote side as a request failure.
     */
    suspend fun setProviderEnabled(
        providerId: String,
        enabled: Boolean,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        // These require checks run before the try block, so a blank id throws
        // IllegalArgumentException directly. It is never routed through
        // validateProviderSettingsFailure, and nothing is sent.
        require(providerId.isNotBlank()) { "providerId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        // The provider-settings calls decode with decodeProviderSettings rather than decode. A new
        // provider.settings method should keep both that decoder and this catch to fail the same
        // way.
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.set_provider_enabled",
                    v2Json.encodeToJsonElement(
                        SetProviderEnabledParams.serializer(),
                        SetProviderEnabledParams(
                            provider_id = providerId,
                            enabled = enabled,
                            expected_provider_version = expectedProviderVersion,
                            mutation_id = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Same pattern as setProviderEnabled, with modelId also required to be non-blank.
     */
    suspend fun setProviderModelEnabled(
        providerId: String,
        modelId: String,
        enabled: Boolean,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(modelId.isNotBlank()) { "modelId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.set_model_enabled",
                    v2Json.encodeToJsonElement(
                        SetProviderModelEnabledParams.serializer(),
                        SetProviderModelEnabledParams(
                            provider_id = providerId,
                            model_id = modelId,
                            enabled = enabled,
                            expected_provider_version = expectedProviderVersion,
                            mutation_id = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Same validation as setProviderEnabled. Only the provider id, version and mutation id are
     * sent.
     */
    suspend fun refreshProviderSettings(
        providerId: String,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.refresh",
                    v2Json.encodeToJsonElement(
                        RefreshProviderSettingsParams.serializer(),
                        RefreshProviderSettingsParams(
                            provider_id = providerId,
                            expected_provider_version = expectedProviderVersion,
                            mutation_id = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Unlike the provider-settings calls, the session calls do no blank checks and have no catch.
     * An RcpRequestException reaches the caller as thrown by send.
     */
    suspend fun setToolPermission(
        sessionId: String,
        toolApprovalMode: String,
    ): SessionSetToolPermissionResult {
        return decode(
            SessionSetToolPermissionResult.serializer(),
            send(
                "session.set_tool_permission",
                v2Json.encodeToJsonElement(
                    SessionSetToolPermissionParams.serializer(),
                    SessionSetToolPermissionParams(
                        session_id = sessionId,
                        tool_approval_mode = toolApprovalMode,
                    ),
                )
            )
        )
    }

    /**
     * Empty ids are sent as they are.
     */
    suspend fun setSessionModel(sessionId: String, providerId: String, modelId: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_model",
                v2Json.encodeToJsonElement(
                    SessionSetModelParams.serializer(),
                    SessionSetModelParams(session_id = sessionId, provider_id = providerId, model_id = modelId),
                )
            )
        )
    }

    suspend fun setReasoningEffort(sessionId: String, modelId: String, effort: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_reasoning_effort",
                v2Json.encodeToJsonElement(
                    SessionSetReasoningEffortParams.serializer(),
                    SessionSetReasoningEffortParams(
                        session_id = sessionId,
                        model_id = modelId,
                        effort = effort,
                    ),
                )
            )
        )
    }

    suspend fun setServiceTier(sessionId: String, modelId: String, serviceTier: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_service_tier",
                v2Json.encodeToJsonElement(
                    SessionSetServiceTierParams.serializer(),
                    SessionSetServiceTierParams(
                        session_id = sessionId,
                        model_id = modelId,
                        service_tier = serviceTier,
                    ),
                )
            )
        )
    }

    /**
     * Sets a session's mode via `session.set_mode`; [goalObjective] is sent as
     * `goal_objective` when given.
     */
    suspend fun setSessionMode(
        sessionId: String,
        mode: String,
        goalObjective: String? = null,
    ): SessionSetModeResult {
        // goalObjective is encoded by v2Json, so whether a null is written out or left out follows
        // that Json configuration.
        return decode(
            SessionSetModeResult.serializer(),
            send(
                "session.set_mode",
                v2Json.encodeToJsonElement(
                    SessionSetModeParams.serializer(),
                    SessionSetModeParams(
                        session_id = sessionId,
                        mode = mode,
                        goal_objective = goalObjective,
                    ),
                )
            )
        )
    }

}
