/*
 * Holds the fields of a new promo banner as one serializable value; every field has a default, and
 * both timestamps default to currentDateTimeInISO.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.util.currentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Unless the Json configuration sets encodeDefaults, fields left at their defaults, such as
 * position TOP, are omitted when encoded.
 */
@Serializable
data class CreatePromoBannerRequest(
    val businessId:String = "",
    val storeId:String = "",
    val title: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val position: String = "TOP",
    val startDate: String = "",
    val endDate:String  = "",
    val targetAudience: String = "ALL",
    val priority: Int = 0,
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO,
)
