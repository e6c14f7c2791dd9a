package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

/** Edits review [id]; null fields stay as they are. */
@Serializable
data class UpdateProductReviewRequest(
    val id: String = "",
    val rating: Int? = null,
    val title: String? = null,
    val comment: String? = null,
    val images: List<String>? = null,
)
