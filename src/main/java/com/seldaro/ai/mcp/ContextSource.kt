package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * A contributor of [ContextResource]s and [ContextPrompt]s.
 *
 * A source exposes a synchronously-known seed via [seedResources]/[seedPrompts],
 * refreshable listings via [listResources]/[listPrompts], and a [changes] flow
 * that ticks when its set changes.
 */
interface ContextSource {

    /** Stable identity of the source. */
    val id: String

    /** Ordering priority of the source. */
    val priority: Int

    /** Synchronously-known seed resources. Empty by default. */
    fun seedResources(): List<ContextResource> = emptyList()

    /** Synchronously-known seed prompts. Empty by default. */
    fun seedPrompts(): List<ContextPrompt> = emptyList()

    /**
     * Refreshable resource listing. Defaults to the seed; sources whose set
     * can change at runtime override this.
     */
    suspend fun listResources(): List<ContextResource> = seedResources()

    /** Refreshable prompt listing. Defaults to the seed; see [listResources]. */
    suspend fun listPrompts(): List<ContextPrompt> = seedPrompts()

    /**
     * Ticks whenever the underlying source's set changes. Defaults to an
     * empty flow for sources with no mutable set.
     */
    val changes: Flow<Unit> get() = emptyFlow()
}
