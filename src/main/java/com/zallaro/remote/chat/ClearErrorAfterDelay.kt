/*
 * Clears the view model's error after 3000 ms unless there is no error, a connection retry is
 * available, or a history error is set.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// 清除错误的delay
internal suspend fun clearErrorAfterDelay(
    viewModel: ChatViewModel,
    errorMessage: State<String?>,
    connectionRetryAvailable: State<Boolean>,
    historyErrorMessage: State<String?>,
) {
    val error = errorMessage.value
    val retryAvailable = connectionRetryAvailable.value
    val historyError = historyErrorMessage.value
    // 可重试的连接错误和历史加载错误不会自动清除
    val shouldAutoClear = error != null && !retryAvailable && historyError == null
    if (shouldAutoClear) {
        // The three states are read before this wait and are not checked again afterwards.
        delay(3000)
        viewModel.clearError()
    }
}
