package com.seldaro.ai.agent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** A source of canonical tools; seed is the synchronous snapshot of its tools. */
interface ToolSource {
    val id: String
    val priority: Int
    fun seed(): List<CanonicalTool> = emptyList()
    /**
     * Defaults to seed(), so a source that overrides only seed returns the same snapshot here.
     */
    suspend fun list(): List<CanonicalTool> = seed()
    /** Emits when this source's view changed (dynamic re-enumeration). */
    val changes: Flow<Unit> get() = emptyFlow()
}
