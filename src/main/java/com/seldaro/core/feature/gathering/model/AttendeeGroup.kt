/*
 * Serializable value describing one attendee group of a gathering, with its display color and
 * headcount.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent.
 */
@Serializable
data class AttendeeGroup(
    val gatheringId: String = "",
    val name: String = "",
    val affiliation: String = "",
    val color: String = "#6366F1",   // hex color
    val attendeeCount: Int = 0,
    val description: String = "",
) : BaseDataClass()
