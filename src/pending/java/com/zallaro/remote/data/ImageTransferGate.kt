package com.zallaro.remote.data

// Maps a transfer to the key of the gate it is serialized on.
internal fun ConnectionManager.imageTransferGateKey(): (String) -> String = this::transferLinkKey
