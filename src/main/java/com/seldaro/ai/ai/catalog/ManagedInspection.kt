package com.seldaro.ai.ai.catalog

/**
 * What fetching a managed model involves, checked before it happens.
 * Nothing is downloaded until [ManagedModelSource.pull] is called.
 */
data class ManagedInspection(
    /** Already available without the app having to fetch it? */
    val alreadyPresent: Boolean,
    /** Text shown to the user before the fetch. */
    val disclosure: String,
)
