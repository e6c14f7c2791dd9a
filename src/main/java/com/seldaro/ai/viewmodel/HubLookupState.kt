package com.seldaro.ai.viewmodel

/**
 * The base-model step's resolution against the Hub, as the resolver last reported it.
 */
sealed interface HubLookupState {
    /** Nothing has resolved yet. */
    data object Idle : HubLookupState

    /**
     * A lookup is in flight.
     */
    data object Resolving : HubLookupState

    data class Resolved(val info: HubModelInfo) : HubLookupState

    /**
     * A failure keeps only its message, with no partial info.
     */
    data class Failed(val message: String) : HubLookupState
}
