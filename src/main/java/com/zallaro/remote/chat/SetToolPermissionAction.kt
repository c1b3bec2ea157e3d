/*
 * Forwards a tool permission string unchanged to the view model's setToolPermission.
 */
package com.zallaro.remote.chat

private class SetToolPermissionAction(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(permission: String) {
        viewModel.setToolPermission(permission)
    }
}
