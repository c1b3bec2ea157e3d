package com.zallaro.remote.data.remote

import com.zallaro.remote.rcp.RemoteConnectionTicket
import kotlinx.serialization.Serializable

/**
 * Decodes a body holding the ticket under a "ticket" key.
 */
@Serializable
internal data class TicketResponse(val ticket: RemoteConnectionTicket)
