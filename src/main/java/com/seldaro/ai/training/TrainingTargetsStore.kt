package com.seldaro.ai.training

import kotlinx.coroutines.flow.StateFlow

/**
 * The training targets the user has configured, as a hot StateFlow, plus access to each
 * target's bearer token.
 */
interface TrainingTargetsStore {
    /**
     * As a StateFlow, this always holds a current list, so a new collector gets the present
     * targets immediately and then each replacement list.
     */
    val targets: StateFlow<List<TrainingTarget>>

    /** The target with [name], or null. */
    fun get(name: String): TrainingTarget?

    /** Add or replace [target]. */
    fun upsert(target: TrainingTarget): TrainingTarget

    /** Remove the target named [name]. True when it existed. */
    fun remove(name: String): Boolean

    /** The target's bearer token, or null when unset. */
    fun token(name: String): String?

    /** Store [token] as the target's bearer token. */
    fun saveToken(name: String, token: String)

    /** Wipe the target's bearer token. */
    fun clearToken(name: String)
}
