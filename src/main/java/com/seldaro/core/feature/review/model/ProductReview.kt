package com.seldaro.core.feature.review.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** A customer's rating and comment on a product; every field has a default. */
@Serializable
data class ProductReview(
    val productId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val userName: String = "",
    val rating: Int = 0,
    val title: String = "",
    val comment: String = "",
    val images: List<String> = emptyList(),
    val isVerifiedPurchase: Boolean = false,
    val helpfulCount: Int = 0,
    val status: ReviewStatus = ReviewStatus.PENDING,
) : BaseDataClass()
