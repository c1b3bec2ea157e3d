package com.zallaro.remote.data.remote

import com.zallaro.remote.rcp.RemoteConnectionTicket
import kotlinx.serialization.Serializable

/**
 * Decodes a body holding the ticket under a "ticket" key; visible only in this file.
 */
@Serializable
private data class TicketResponse(val ticket: RemoteConnectionTicket)
