/*
 * Holds the serializable request body for creating a gathering; only title, startDate and endDate
 * must be given, and every other field has a default.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringPlace
import com.seldaro.core.feature.gathering.model.GatheringPrivacy
import com.seldaro.core.feature.gathering.model.GatheringTheme
import kotlinx.serialization.Serializable

/**
 * Defaults also make those keys optional when decoding; unless the Json instance sets
 * encodeDefaults, fields left at their default, such as privacy INVITE_ONLY, are omitted from the
 * encoded output.
 */
@Serializable
data class CreateGatheringRequest(
    val title: String,
    val description: String = "",
    val category: String = "",
    val startDate: Long,
    val endDate: Long,
    val location: GatheringPlace = GatheringPlace(),
    val theme: GatheringTheme? = null,
    val culturalTemplate: String = "CUSTOM",
    val brideName: String = "",
    val groomName: String = "",
    val hostSide: String = "COUPLE",
    val brideTradition: String = "",
    val groomTradition: String = "",
    val privacy: GatheringPrivacy = GatheringPrivacy.INVITE_ONLY,
    val coverImageUrl: String = "",
    val metadata: Map<String, String> = emptyMap(),
    val creatorPersona: String? = null,
    val creatorSide: String? = null
)
