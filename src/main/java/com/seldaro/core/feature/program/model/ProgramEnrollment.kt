/*
 * Serializable link between a user and a program within an app, holding enrollment status, step
 * position, progress and activity timestamps.
 */
package com.seldaro.core.feature.program.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding fills any absent key; timestamps are plain
 * strings and deletion is stored as an Int.
 */
@Serializable
data class ProgramEnrollment(
    val appId: String = "",
    val programId: String = "",
    val userId: String = "",
    val status: ProgramEnrollmentStatus = ProgramEnrollmentStatus.JOINED,

    val currentStepOrder: Int = 0,

    val progress: Int = 0,

    val startedAt: String = "",
    val completedAt: String = "",
    val lastActivityAt: String = "",

    val isDeleted: Int = 0
) : BaseDataClass()
