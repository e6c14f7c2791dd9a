/*
 * Serializable promotional banner record in which every field has a default, so it can be built or
 * decoded with fields left out; new banners start active, at priority zero, with zero impressions
 * and clicks.
 */
package com.seldaro.core.feature.promotion.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Promotional banner model.
 */
@Serializable
data class PromoBanner(
    val businessId: String = "",
    val storeId: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val position: BannerPosition = BannerPosition.TOP,
    val startDate: String = "",
    val endDate: String = "",
    val targetAudience: String = "ALL",

    val priority: Int = 0,
    val isActive: Boolean = true,
    // Engagement
    val impressionCount: Long = 0,
    val clickCount: Long = 0,

    val isDeleted: Int = 0
) : BaseDataClass() {

    companion object {
        /**
         * Sets only the business, title, image and position; storeId, actionUrl and both dates
         * stay blank, and the audience stays "ALL".
         */
        fun create(businessId: String, title: String, imageUrl: String = "", position: BannerPosition = BannerPosition.TOP) =
            PromoBanner(businessId = businessId, title = title, imageUrl = imageUrl, position = position)
    }
}
