/*
 * Adapts the coordinator's toggleWorkGroup to a (String) -> Unit callback, passing the group key
 * straight through.
 */
package com.zallaro.remote.chat

private class ToggleWorkGroupAction(
    private val coordinator: MessageListCoordinator,
) : (String) -> Unit {
    override fun invoke(groupKey: String) {
        coordinator.toggleWorkGroup(groupKey)
    }
}
