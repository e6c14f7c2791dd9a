package com.seldaro.communication.participant.directory

import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.resolver.ConnectionFilter
import com.seldaro.communication.participant.resolver.ParticipantProvider

/**
 * A [ParticipantProvider] that sources the display name from the service ([ChatParticipantDirectory]),
 * delegating `loadAvailable` / `filterByAffinity` / `findByNumber` to a [fallback].
 *
 * A resolved name overrides the fallback's.
 */
class DirectoryParticipantProvider(
  private val directory: ChatParticipantDirectory = ChatParticipantDirectory.shared(),
  private val fallback: ParticipantProvider? = null,
) : ParticipantProvider {

  override suspend fun resolve(userId: String): Participant? {
    // A one-element batch; a userId absent from the returned map gives null.
    val profile = directory.resolve(listOf(userId))[userId]
    // A blank display name counts as unresolved and falls through to the fallback.
    if (profile != null && profile.displayName.isNotBlank()) {
      // The service name overrides the fallback's.
      return fallback?.resolve(userId)?.copy(userId, profile.displayName)
        ?: Participant(userId, profile.displayName)
    }
    // Without a fallback an unresolved id yields null.
    return fallback?.resolve(userId)
  }

  // These delegate to the fallback.
  override suspend fun loadAvailable(context: ChatContext, referenceId: String): List<Participant> =
    fallback?.loadAvailable(context, referenceId).orEmpty()

  override suspend fun findByNumber(mobile: String, dialCode: String): Participant? =
    fallback?.findByNumber(mobile, dialCode)

  /**
   * With no fallback the input list is returned unfiltered, whereas loadAvailable yields an empty
   * list.
   */
  override suspend fun filterByAffinity(participants: List<Participant>, filter: ConnectionFilter): List<Participant> =
    fallback?.filterByAffinity(participants, filter) ?: participants
}
