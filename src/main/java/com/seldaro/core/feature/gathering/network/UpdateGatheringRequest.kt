/*
 * Holds a gathering id plus optional new field values as a kotlinx.serialization payload. Every
 * field except id is nullable and defaults to null, so a caller sets only the values it passes.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringFeatures
import com.seldaro.core.feature.gathering.model.GatheringPlace
import com.seldaro.core.feature.gathering.model.GatheringPrivacy
import com.seldaro.core.feature.gathering.model.GatheringStatus
import com.seldaro.core.feature.gathering.model.GatheringTheme
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The cardTemplateId property is serialized under the name card_template_id, while every other
 * property uses its own Kotlin name. A null location looks the same as an unset one, so
 * clearLocation is a separate flag.
 */
@Serializable
data class UpdateGatheringRequest(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val category: String? = null,
    val startDate: Long? = null,
    val endDate: Long? = null,
    val location: GatheringPlace? = null,
    val clearLocation: Boolean? = null,
    val theme: GatheringTheme? = null,
    val privacy: GatheringPrivacy? = null,
    val status: GatheringStatus? = null,
    val coverImageUrl: String? = null,
    val features: GatheringFeatures? = null,
    val giftsEnabled: Boolean? = null,
    val metadata: Map<String, String>? = null,
    val coOrganizerUserIds: List<String>? = null,
    @SerialName("card_template_id") val cardTemplateId: String? = null,
    val brideName: String? = null,
    val groomName: String? = null,
    val hostSide: String? = null,
    val brideTradition: String? = null,
    val groomTradition: String? = null,
)
