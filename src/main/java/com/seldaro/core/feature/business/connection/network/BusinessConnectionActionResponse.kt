/*
 * Serializable action result whose status and message default to empty strings when absent from
 * decoded input.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionActionResponse(
    val status: String = "",
    val message: String = ""
)
