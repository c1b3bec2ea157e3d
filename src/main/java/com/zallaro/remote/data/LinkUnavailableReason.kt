/*
 * Why a link may be unavailable: network, reachability, auth, pairing, timeouts, configuration or
 * protocol.
 */
package com.zallaro.remote.data

enum class LinkUnavailableReason {
    NETWORK_UNAVAILABLE,
    COMPUTER_OFFLINE,
    MANAGER_UNREACHABLE,
    AUTH_REQUIRED,
    NOT_PAIRED,
    PROBE_TIMEOUT,
    CONNECT_TIMEOUT,
    CONFIGURATION_ERROR,
    PROTOCOL_ERROR,
}
