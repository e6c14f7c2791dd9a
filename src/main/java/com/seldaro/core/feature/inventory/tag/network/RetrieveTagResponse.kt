package com.seldaro.core.feature.inventory.tag.network

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.serialization.Serializable

/**
 * RetrieveTagResponse represents the response body for tag retrieval.
 */
@Serializable
data class RetrieveTagResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Tag> = emptyList()
)
