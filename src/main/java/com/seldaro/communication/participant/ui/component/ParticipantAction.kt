package com.seldaro.communication.participant.ui.component

/**
 * Actions available for a participant card.
 */
enum class ParticipantAction {
    /**
     * No action is offered on the card.
     */
    NONE,
    MESSAGE,
    INVITE
}
