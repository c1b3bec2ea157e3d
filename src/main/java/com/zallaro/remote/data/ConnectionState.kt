package com.zallaro.remote.data

/**
 * Connection lifecycle states.
 *
 * - [Offline]: no link.
 * - [Connecting]: building/verifying the link.
 * - [Reconnecting]: re-establishing a lost link.
 * - [Connected]: a usable RCP link.
 * - [NeedsRescan]: the computer must be rescanned.
 */
sealed class ConnectionState {
    data object Offline : ConnectionState()
    data object Connecting : ConnectionState()
    data object Reconnecting : ConnectionState()
    /**
     * Only this state makes the heartbeat ping; every other state is treated as alive.
     */
    data object Connected : ConnectionState()

    /** The computer must be re-scanned; [reason] tells why. */
    data class NeedsRescan(val reason: String) : ConnectionState()
}
