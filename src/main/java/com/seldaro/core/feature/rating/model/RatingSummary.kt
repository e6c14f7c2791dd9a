/*
 * Holds one feature object's rating aggregate (average, total and a count for each star level from
 * one to five) as a kotlinx-serializable data class whose JSON keys match the property names.
 */
package com.seldaro.core.feature.rating.model

import com.seldaro.core.constant.FeatureType
import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes: counts become zero and
 * featureType falls back to the business type.
 */
@Serializable
data class RatingSummary(
    @SerialName("featureObjectId")
    val featureObjectId: String = "",
    @SerialName("featureType")
    val featureType: String = FeatureType.BUSINESS.value,
    @SerialName("averageRating")
    val averageRating: Double = 0.0,
    @SerialName("totalRatings")
    val totalRatings: Int = 0,
    @SerialName("fiveStarCount")
    val fiveStarCount: Int = 0,
    @SerialName("fourStarCount")
    val fourStarCount: Int = 0,
    @SerialName("threeStarCount")
    val threeStarCount: Int = 0,
    @SerialName("twoStarCount")
    val twoStarCount: Int = 0,
    @SerialName("oneStarCount")
    val oneStarCount: Int = 0
): BaseDataClass()
