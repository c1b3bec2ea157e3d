/*
 * An IllegalStateException subtype carrying only a message, so callers can catch it separately.
 */
package com.zallaro.remote.data

class RemoteTicketConfigurationException(message: String) :
    IllegalStateException(message)
