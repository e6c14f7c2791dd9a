package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

/**
 * Display data for a program card.
 */
@Serializable
data class ProgramCard(
    val programId: String = "",

    val title: String = "",

    val summary: String = "",

    val category: String = "",

    val coverImageUrl: String = "",

    val gain: String = "",

    val reward: String = "",

    val durationValue: Int = 0,

    val durationUnit: String = "DAYS",

    val participantCount: Int = 0,

    val ownerDisplayName: String = ""
)
