package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * A file named in a rewind/reapply result; reason is set for failed files.
 */
@Serializable
data class RcpFileHistoryMutationFile(
    val path: String,
    val reason: String? = null,
)
