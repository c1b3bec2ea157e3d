/*
 * A one-argument function object bound to a ConnectionManager, the owner passed in; invoking it
 * passes a non-null computer ID to that manager's isComputerConnectingOrReconnecting and returns
 * the Boolean it gives back.
 */
package com.zallaro.remote.data

import kotlin.jvm.functions.Function1

private class EnsureLinkNowIsConnectingOrReconnecting(owner: ConnectionManager) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        owner,
        ConnectionManager::class.java,
        "isComputerConnectingOrReconnecting",
        "isComputerConnectingOrReconnecting(Ljava/lang/String;)Z",
        0
    ), Function1<String, Boolean> {

    override fun invoke(p1: String): Boolean {
        return (this.receiver as ConnectionManager).isComputerConnectingOrReconnecting(p1)
    }
}
