package com.seldaro.communication.participant.resolver

import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.participant.model.Participant

/**
 * Participant provider.
 *
 * Implementations control:
 * - Who a user can chat with (loadAvailable + optional filterByAffinity)
 * - How a userId is resolved to a Participant (resolve)
 */
interface ParticipantProvider {
    /** Return participants available for [context].
     * [referenceId] may be empty. */
    suspend fun loadAvailable(context: ChatContext, referenceId: String = ""): List<Participant>

    /** Resolve a single userId to a full Participant. */
    suspend fun resolve(userId: String): Participant?

    /** Find a contact by phone number. The default finds none and returns null. */
    suspend fun findByNumber(mobile: String, dialCode: String): Participant? = null

    /** Optional affinity filter; the default returns [participants] unchanged. */
    suspend fun filterByAffinity(participants: List<Participant>, filter: ConnectionFilter): List<Participant> = participants
}
