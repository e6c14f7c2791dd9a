package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Request body for a school's weekly alerts.
 */
@Serializable
data class SchoolAlertsRequest(val schoolId: String)
