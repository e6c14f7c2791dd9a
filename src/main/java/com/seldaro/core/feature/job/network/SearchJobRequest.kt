/*
 * Carries job search filters as serializable query, category and city text.
 */
package com.seldaro.core.feature.job.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each filter defaults to empty text when not given.
 */
@Serializable
data class SearchJobRequest(
    @SerialName("query") val query: String = "",
    @SerialName("category") val category: String = "",
    @SerialName("city") val city: String = "",
)
