/*
 * Decoded body of a paged list response holding creator profiles.
 */
package com.seldaro.core.feature.creator.network

import com.seldaro.core.feature.creator.model.CreatorProfile
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization still decodes JSON that omits any of
 * these keys.
 */
@Serializable
data class ListCreatorsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<CreatorProfile> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
)
