/*
 * A one-argument function object bound to a ConnectionManager, the owner passed in; invoking it
 * hands the possibly null computer ID to that manager's isComputerConnected and returns its
 * answer.
 */
package com.zallaro.remote.data

import kotlin.jvm.functions.Function1

private class EnsureLinkNowIsConnected(owner: ConnectionManager) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        owner,
        ConnectionManager::class.java,
        "isComputerConnected",
        "isComputerConnected(Ljava/lang/String;)Z",
        0
    ), Function1<String?, Boolean> {

    override fun invoke(p1: String?): Boolean {
        return (this.receiver as ConnectionManager).isComputerConnected(p1)
    }

}
