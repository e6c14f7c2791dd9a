/*
 * Groups a program with its steps, unlocks and optional enrollment into one serializable value.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class ProgramDetail(
    val program: Program = Program(),
    val steps: List<ProgramStep> = emptyList(),
    val unlocks: List<ProgramUnlock> = emptyList(),
    val enrollment: ProgramEnrollment? = null
)
