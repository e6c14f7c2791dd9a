package com.seldaro.core.feature.promotion.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Data class representing a payload to update an existing promotional banner.
 *
 * This class contains fields used to update properties of a promotional banner.
 * The values may include updated titles, image URLs, action URLs, positions,
 * validity periods, targeting details, priority, active status, and the
 * timestamp marking the last update.
 *
 * @property id The unique identifier of the promotional banner to be updated.
 * @property businessId The ID of the business associated with this promotional banner.
 * @property title The title of the promotional banner.
 * @property imageUrl The URL of the image associated with the promotional banner.
 * @property actionUrl The URL to redirect users when they interact with the banner.
 * @property position The position where the banner is displayed.
 * @property startDate The start date of the banner.
 * @property endDate The end date of the banner.
 * @property targetAudience The target audience for the banner.
 * @property priority The display priority of this promotional banner.
 * @property isActive Whether the banner is active.
 * @property updatedAt The timestamp of this update, defaults to the current time in ISO format.
 */
@Serializable
data class UpdatePromoBannerRequest(
    val id: String = "",
    val businessId: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val position: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val targetAudience: String = "",
    val priority: Int? = null,
    val isActive: Boolean? = null,
    val updatedAt: String = getCurrentDateTimeInISO()
)
