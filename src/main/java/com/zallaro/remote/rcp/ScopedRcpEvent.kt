/*
 * Pairs an RcpEvent with an RcpSubscriptionScope that may be null; unlike its neighbours, it is
 * not serializable.
 */
package com.zallaro.remote.rcp

data class ScopedRcpEvent(
    val event: RcpEvent,
    val subscriptionScope: RcpSubscriptionScope?,
)
