package com.zallaro.remote.data

/** Thrown when the remote device link did not establish. */
class RemoteTicketConnectPendingException : IllegalStateException(
    "Remote device link did not establish",
)
