package com.seldaro.ai.agent

/** How the [Principal] was derived. */
enum class PrincipalOrigin {
    /** No principal could be resolved. */
    ANONYMOUS,

    /** Same-process desktop usage. */
    LOCAL_DESKTOP,

    /** Resolved from a credential. */
    CREDENTIALED,
}
