package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.PublicPlace
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* ------------------------------------------------------------------ */
/* Public preview of a wedding — carries no ids/userId/guest list     */
/* ------------------------------------------------------------------ */
@Serializable
data class WeddingPreview(
    val title: String = "",
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    val coverImageUrl: String = "",
    val hashtag: String = "",
    val currency: String = "INR",
    val place: PublicPlace = PublicPlace(),
    val theme: WeddingPreviewTheme = WeddingPreviewTheme(),
    val events: List<WeddingPreviewEvent> = emptyList(),
    val photos: List<String> = emptyList(),
    @SerialName("card_template_id") val cardTemplateId: String = "",
    val category: String = "",
)
