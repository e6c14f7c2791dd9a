package com.seldaro.ai.commerce

/** Whether the user may use the commerce features. */
enum class CommerceAccess {
    /** Access not determined yet. */
    Unknown,

    /** No signed-in user. */
    SignedOut,

    /** Signed in, but not allowed. */
    Forbidden,

    /** Allowed. */
    Granted,
}
