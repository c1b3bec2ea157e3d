/*
 * Chooses what an image transfer purge covers: one session, one computer, or everything.
 */
package com.zallaro.remote.data

internal sealed interface ImageTransferPurgeScope {
    data class Session(val localSessionId: String) : ImageTransferPurgeScope {
        init {
            // Blank ids fail at construction with IllegalArgumentException.
            require(localSessionId.isNotBlank())
        }
    }

    data class Computer(val computerId: String) : ImageTransferPurgeScope {
        init {
            require(computerId.isNotBlank())
        }
    }

    data object All : ImageTransferPurgeScope
}
