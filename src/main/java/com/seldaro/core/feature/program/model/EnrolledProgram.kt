/*
 * Pairs a program with an enrollment record as one serializable value; both parts default, so it
 * can be built without arguments.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
data class EnrolledProgram(
    val program: Program = Program(),
    val enrollment: ProgramEnrollment = ProgramEnrollment()
)
