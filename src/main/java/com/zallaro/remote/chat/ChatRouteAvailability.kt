/*
 * Models a chat route as live, recovering, removed, or terminal with a cached reason and retry
 * flag.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.LinkUnavailableReason

internal sealed interface ChatRouteAvailability {
    data object Live : ChatRouteAvailability

    data object Recovering : ChatRouteAvailability

    data object Removed : ChatRouteAvailability

    /**
     * Only this case carries data; the other three are stateless singletons.
     */
    data class TerminalCached(
        val reason: LinkUnavailableReason,
        val retryable: Boolean,
    ) : ChatRouteAvailability
}
