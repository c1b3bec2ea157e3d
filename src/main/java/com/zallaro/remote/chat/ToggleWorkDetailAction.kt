/*
 * Adapts the coordinator's toggleWorkDetail to a (String) -> Unit callback, passing the detail key
 * straight through.
 */
package com.zallaro.remote.chat

private class ToggleWorkDetailAction(
    private val coordinator: MessageListCoordinator,
) : (String) -> Unit {
    override fun invoke(detailKey: String) {
        coordinator.toggleWorkDetail(detailKey)
    }
}
