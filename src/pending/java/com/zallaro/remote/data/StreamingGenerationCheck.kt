package com.zallaro.remote.data

// Generation check handed to the streaming delta batcher

internal fun ConnectionManager.streamingGenerationCheck(): (String, Long) -> Boolean =
    ::isCurrentRemoteGeneration
