package com.seldaro.ui.component.profilegate

/**
 * Screen events emitted by the gate.
 */
enum class ProfileGateEvent {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum.
     */
    AUTHENTICATED,

    GATED,

    COMPLETED,

    SIGNED_OUT,
}
