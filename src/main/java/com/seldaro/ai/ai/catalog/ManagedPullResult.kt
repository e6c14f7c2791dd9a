package com.seldaro.ai.ai.catalog

/** Outcome of asking a manager to fetch a model. */
sealed interface ManagedPullResult {
    /** The manager fetched the model. */
    data object Succeeded : ManagedPullResult

    /** Shown to the user, not thrown at them. */
    data class Failed(val reason: String) : ManagedPullResult
}
