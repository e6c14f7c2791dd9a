/*
 * Deserializable reply carrying Domain items; absent fields fall back to empty strings or an empty
 * list.
 */
package com.seldaro.core.feature.hosting.network

import com.seldaro.core.feature.hosting.model.Domain
import kotlinx.serialization.Serializable

@Serializable
data class DomainListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Domain> = emptyList(),
)
