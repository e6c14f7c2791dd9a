/*
 * Serializable snapshot of program counts and level progress; every field has a default, so keys
 * missing from decoded JSON become zero, empty or null.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgramStats(
    val completedCount: Int = 0,
    val activeCount: Int = 0,
    val level: ProgramLevel = ProgramLevel(),
    val nextLevel: ProgramLevel? = null,
    val completionsToNextLevel: Int = 0,
    val ladder: List<ProgramLevel> = emptyList(),
)
