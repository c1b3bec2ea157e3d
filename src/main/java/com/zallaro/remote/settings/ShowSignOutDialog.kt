/*
 * Callable that sets the shared sign-out dialog flag to true; this class never sets it back to
 * false.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

internal class ShowSignOutDialog(
    private val showSignOutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                                            showSignOutDialog.value = true
                                        }
}
