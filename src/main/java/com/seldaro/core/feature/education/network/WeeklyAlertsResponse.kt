package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Weekly alerts of a school, one text per alert; payload stays null when absent.
 */
@Serializable
data class WeeklyAlertsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<String>? = null,
)
