/*
 * Adapts the coordinator's loadEarlierWorkGroup to a (String) -> Unit callback, passing the
 * session id through unchanged.
 */
package com.zallaro.remote.chat

private class LoadEarlierWorkGroupAction(
    private val coordinator: MessageListCoordinator,
) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        coordinator.loadEarlierWorkGroup(sessionId)
    }
}
