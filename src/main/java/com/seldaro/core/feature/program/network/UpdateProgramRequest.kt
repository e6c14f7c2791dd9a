/*
 * Carries the fields for a program update as a kotlinx.serialization body; every property has a
 * default, so callers can build it with only the values they have.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

/**
 * Duration and unlocks default to null rather than 0 or false, so an unset value stays distinct
 * from a real one.
 */
@Serializable
data class UpdateProgramRequest(
    val programId: String = "",
    val title: String = "",
    val slug: String = "",
    val summary: String = "",
    val category: String = "",
    val coverImageUrl: String = "",
    val gain: String = "",
    val reward: String = "",
    val instructions: String = "",
    val durationValue: Int? = null,
    val durationUnit: String = "",
    val visibility: String = "",
    val unlocksEnabled: Boolean? = null,
    val metadata: Map<String, String> = emptyMap(),
)
