package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Request body for a school's FRR report.
 */
@Serializable
data class FrrRequest(val schoolId: String)
