/*
 * Returns a callback that raises the retry counter by one per call.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal fun RetryGenerationIncrement(retryGeneration: MutableState<Int>): () -> Unit = { retryGeneration.value += 1 }
