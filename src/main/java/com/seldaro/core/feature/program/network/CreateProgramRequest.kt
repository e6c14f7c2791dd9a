/*
 * Holds the body of a create-program request as a kotlinx serializable data class, with a default
 * for every field.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

/**
 * With default Json settings, fields still at their defaults are left out when encoding, and
 * missing keys take these defaults when decoding.
 */
@Serializable
data class CreateProgramRequest(
    val businessId: String = "",
    val title: String = "",
    val slug: String = "",
    val summary: String = "",
    val category: String = "challenge",
    val coverImageUrl: String = "",
    val gain: String = "",
    val reward: String = "",
    val instructions: String = "",
    val durationValue: Int = 0,
    val durationUnit: String = "DAYS",
    val visibility: String = "",
    val unlocksEnabled: Boolean = false,
    val metadata: Map<String, String> = emptyMap()
)
