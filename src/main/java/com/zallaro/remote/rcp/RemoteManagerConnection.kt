/*
 * Pairs a ticket with the local key pair, throwing IllegalArgumentException at construction unless
 * the required fields are non-blank, the ticket's client key equals the pair's public key, and the
 * keys pass requireX25519RawKey.
 */
package com.zallaro.remote.rcp

data class RemoteManagerConnection(
    val ticket: RemoteConnectionTicket,
    val keyPair: RemoteManagerKeyPair,
) {
    /**
     * Property initializers run before init in declaration order, so this URL is built before the
     * checks below validate relayUrl and id.
     */
    val relayConnectUrl = buildRemoteManagerRelayUrl(ticket.relayUrl, ticket.id)

    init {
        require(ticket.id.isNotBlank()) { "ticket.id is required" }
        require(ticket.relayUrl.isNotBlank()) { "ticket.relayUrl is required" }
        require(ticket.computerId.isNotBlank()) { "ticket.computerId is required" }
        require(ticket.clientDeviceId.isNotBlank()) { "ticket.clientDeviceId is required" }
        require(ticket.clientPublicKey.isNotBlank()) { "ticket.clientPublicKey is required" }
        require(ticket.hostPublicKey.isNotBlank()) { "ticket.hostPublicKey is required" }
        require(keyPair.publicKeyB64.isNotBlank()) { "client public key is required" }
        require(keyPair.privateKeyB64.isNotBlank()) { "client private key is required" }
        // Ties the ticket to this key pair, so the raw-key check on the ticket's client key also
        // covers the pair's public key.
        require(ticket.clientPublicKey == keyPair.publicKeyB64) { "ticket clientPublicKey mismatch" }
        ticket.clientPublicKey.requireX25519RawKey("ticket.clientPublicKey")
        ticket.hostPublicKey.requireX25519RawKey("ticket.hostPublicKey")
        keyPair.privateKeyB64.requireX25519RawKey("client private key")
    }
}
