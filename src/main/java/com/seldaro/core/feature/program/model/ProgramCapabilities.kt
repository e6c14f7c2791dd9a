/*
 * Serializable record pairing a program id with its progress, unlocked strings and locked
 * ProgramUnlock entries.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization accepts input that omits any field.
 */
@Serializable
data class ProgramCapabilities(
    val programId: String = "",
    val progress: Int = 0,
    val unlocked: List<String> = emptyList(),
    val locked: List<ProgramUnlock> = emptyList(),
)
