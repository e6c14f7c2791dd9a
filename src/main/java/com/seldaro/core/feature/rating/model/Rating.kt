package com.seldaro.core.feature.rating.model

import com.seldaro.core.constant.FeatureType
import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Data class for rating
 */
@Serializable
data class Rating(
    val featureObjectId: String = "",
    val featureType: String = FeatureType.BUSINESS.value,
    val userId: String = "",
    val userName: String = "",
    val rating: Double = 0.0,
    val review: String = "",
    val isVerifiedPurchase: Boolean = false,
    val isDeleted: Int = 0,
) : BaseDataClass()
