/*
 * Serializable holder for userId, category and city strings.
 */
package com.seldaro.core.feature.job.network

import kotlinx.serialization.Serializable

/**
 * Each field defaults to an empty string, so absent keys still decode.
 */
@Serializable
data class RetrieveJobRequest(
    val userId: String = "",
    val category:String="",
    val city:String=""
)
