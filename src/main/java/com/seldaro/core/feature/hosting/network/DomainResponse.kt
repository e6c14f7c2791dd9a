/*
 * Serializable reply carrying status, message and an optional Domain payload; missing keys decode
 * to empty strings or null.
 */
package com.seldaro.core.feature.hosting.network

import com.seldaro.core.feature.hosting.model.Domain
import kotlinx.serialization.Serializable

@Serializable
data class DomainResponse(
    val status: String = "",
    val message: String = "",
    val payload: Domain? = null,
)
