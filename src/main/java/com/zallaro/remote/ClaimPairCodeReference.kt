/*
 * Adapts RemoteHomeViewModel.claimPairCode into a (String) -> Unit callback that forwards each
 * code.
 */
package com.zallaro.remote

import com.zallaro.remote.remote.RemoteHomeViewModel

internal class ClaimPairCodeReference(
    private val receiver: RemoteHomeViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        receiver.claimPairCode(code)
    }
}
