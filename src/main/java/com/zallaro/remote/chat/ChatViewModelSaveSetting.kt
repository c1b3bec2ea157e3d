/*
 * Runs the caller's save step for one session setting, then reloads that session's settings from
 * the connection and applies them. Any failure becomes an error message, and the saving marker is
 * cleared in every case.
 */
package com.zallaro.remote.chat

import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.saveSetting(
    computer: String,
    project: String,
    endpoint: String,
    id: String,
    block: suspend (String, String, String, String) -> Unit,
) {
    try {
        block(computer, project, endpoint, id)
        val current = connection.sessionSettings(computer, project, endpoint, id)
        applySettings(current, null)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing a save error.
        if (error is CancellationException) throw error
        _errorMessage.value = "保存设置失败: ${error.message}"
    } finally {
        // Clear the in-progress marker whether saving succeeded or not.
        _settings.value = _settings.value.copy(savingKey = null)
    }
}
