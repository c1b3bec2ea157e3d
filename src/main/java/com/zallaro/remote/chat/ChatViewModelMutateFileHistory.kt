/*
 * Runs a rewind (reapply false) or reapply of a session's file history over the connection, then
 * writes the returned undo state into the current turn output. The same isCurrentFileHistoryAction
 * check guards the success path, the catch and the finally. An action that is no longer current
 * after the suspending call therefore changes nothing: no output, no error and no pending flag.
 * Coroutine cancellation is rethrown instead of being reported.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryMutationResult
import com.zallaro.remote.rcp.RcpTurnOutput
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.runFileHistoryMutation(
    reapply: Boolean,
    computerId: String,
    projectDir: String,
    endpointId: String,
    protocolSessionId: String,
    sessionOutput: RcpTurnOutput,
    actionGeneration: Long,
    cacheSessionId: String,
    lifecycleGeneration: Long,
) {
    try {
        val result: RcpFileHistoryMutationResult = if (reapply) {
            connection.reapplyFileHistory(
                computerId,
                projectDir,
                endpointId,
                protocolSessionId,
                sessionOutput,
            )
        } else connection.rewindFileHistory(
            computerId,
            projectDir,
            endpointId,
            protocolSessionId,
            sessionOutput,
        )
        // The check comes after the suspending call because the session, generation or lifecycle
        // may have moved on while the connection was working.
        if (!isCurrentFileHistoryAction(
                actionGeneration,
                computerId,
                projectDir,
                endpointId,
                protocolSessionId,
                cacheSessionId,
                lifecycleGeneration,
                sessionOutput,
            )
        ) return
        // Applies only when shouldApplyFileHistoryMutationResult accepts the live turn output, the
        // output the action started from and the returned undo state.
        if (shouldApplyFileHistoryMutationResult(_turnOutput.value, sessionOutput, result.undoState)) {
            _turnOutput.value?.let { current ->
                _turnOutput.value = current.copy(
                    revision = result.undoState.revision,
                    undoState = result.undoState,
                )
                // The message is set only after the revision and undo state are copied, and only
                // when a turn output exists.
                _errorMessage.value = fileHistoryMutationFailureMessage(result)
            }
        }
    } catch (error: Throwable) {
        // Rethrowing keeps cancellation from reaching the current-action check and being shown as
        // a file failure.
        if (error is CancellationException) {
            throw error
        }
        if (isCurrentFileHistoryAction(
                actionGeneration,
                computerId,
                projectDir,
                endpointId,
                protocolSessionId,
                cacheSessionId,
                lifecycleGeneration,
                sessionOutput,
            )
        ) _errorMessage.value = "文件操作失败: ${error.message}"
    } finally {
        // Clearing the flag only for the current action keeps a stale call from ending a newer
        // action's pending state.
        if (isCurrentFileHistoryAction(
                actionGeneration,
                computerId,
                projectDir,
                endpointId,
                protocolSessionId,
                cacheSessionId,
                lifecycleGeneration,
                sessionOutput,
            )
        ) _fileHistoryActionPending.value = false
    }
}
