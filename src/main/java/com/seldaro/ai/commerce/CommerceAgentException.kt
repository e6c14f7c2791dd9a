/*
 * Defines a closed set of exceptions whose fixed or caller-supplied messages are meant for
 * display, so callers can handle every case exhaustively with when.
 */
package com.seldaro.ai.commerce

/**
 * Typed, user-facing failures from the Commerce Agent port.
 */
sealed class CommerceAgentException(message: String) : Exception(message) {
    class NotSignedIn : CommerceAgentException(
        "Sign in with a store-admin account to manage commerce agents."
    )

    class RequiresStoreAdmin : CommerceAgentException(
        "This requires a store admin with store API access. The gate is enforced server-side."
    )

    /**
     * The id appears only inside the message; it is not kept as a property.
     */
    class NotFound(id: String) : CommerceAgentException(
        "No commerce record for '$id' — refresh and try again."
    )

    class NotReversible : CommerceAgentException(
        "This action can't be undone — it's already settled or isn't reversible."
    )

    /**
     * The caller's detail becomes the whole message unchanged.
     */
    class Rejected(detail: String) : CommerceAgentException(detail)

    class Transport(detail: String) : CommerceAgentException(detail)
}
