/*
 * Holds one program's record as a serializable value whose properties all have defaults, so
 * decoding data that lacks fields still yields a draft, public program with zero counts.
 */
package com.seldaro.core.feature.program.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Copying with named arguments changes only the given fields; isDeleted is stored as an Int, not a
 * Boolean.
 */
@Serializable
data class Program(
    val appId: String = "",
    val ownerUserId: String = "",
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
    val status: ProgramStatus = ProgramStatus.DRAFT,
    val visibility: ProgramVisibility = ProgramVisibility.PUBLIC,
    val unlocksEnabled: Boolean = false,
    val participantCount: Int = 0,
    val completedCount: Int = 0,
    val metadata: Map<String, String> = mapOf(),
    val isDeleted: Int = 0
) : BaseDataClass()
