/*
 * A no-argument callback that does nothing and returns Unit, usable wherever a () -> Unit is
 * required.
 */
package com.zallaro.remote.chat

private object UpdateNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}
