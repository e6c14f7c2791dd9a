package com.seldaro.communication.participant.directory

import com.seldaro.core.feature.chat.conversation.network.ChatParticipantProfile

/** The outcome of one participants call (`POST /api/chat/participants`). */
sealed interface ParticipantsAnswer {
  /** The service answered with these profiles. */
  data class Profiles(val profiles: List<ChatParticipantProfile>) : ParticipantsAnswer

  /** The service answered `404`. */
  data object RouteMissing : ParticipantsAnswer

  /** Any other failure (transport, non-2xx, blank body, decode error). */
  data object Failed : ParticipantsAnswer
}
