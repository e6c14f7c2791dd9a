package com.seldaro.core.feature.review.model

import kotlinx.serialization.Serializable

/** Moderation state of a product review. */
@Serializable
enum class ReviewStatus { PENDING, APPROVED, REJECTED }
