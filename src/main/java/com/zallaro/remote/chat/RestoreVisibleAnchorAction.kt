/*
 * A deferred action that calls the coordinator's restoreVisibleAnchor with a transaction and an
 * acknowledge flag, both fixed when the action is built.
 */
package com.zallaro.remote.chat

internal class RestoreVisibleAnchorAction(
    private val coordinator: MessageListCoordinator,
    private val transaction: MessageListCoordinator.PageTransaction,
    private val acknowledge: Boolean,
) : () -> Unit {
    /**
     * Every run passes the same three arguments, so running the action twice repeats the same
     * call.
     */
    override fun invoke() {
        coordinator.restoreVisibleAnchor(
            transaction,
            acknowledge,
            3,
        )
    }
}
