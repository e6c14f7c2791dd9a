/*
 * Describes one gathering as a serializable record whose every property has a default, so a bare
 * constructor call or a payload missing keys still yields an object, starting as an invite-only
 * draft with zero counts.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys match the property names except cardTemplateId, which is read and written as
 * card_template_id; culturalTemplate and hostSide are plain strings rather than enums.
 */
@Serializable
data class Gathering(
    val organizerUserId: String = "",
    val coOrganizerUserIds: List<String> = emptyList(),
    val title: String = "",
    val slug: String = "",
    val description: String = "",
    val category: String = "",
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    val location: GatheringPlace = GatheringPlace(),
    val theme: GatheringTheme = GatheringTheme(),
    val privacy: GatheringPrivacy = GatheringPrivacy.INVITE_ONLY,
    val status: GatheringStatus = GatheringStatus.DRAFT,
    val attendeeCount: Int = 0,
    val eventCount: Int = 0,
    val coverImageUrl: String = "",
    val qrCodeUrl: String = "",
    val joinCode: String = "",
    val features: GatheringFeatures = GatheringFeatures(),
    val giftsEnabled: Boolean = false,
    val metadata: Map<String, String> = emptyMap(),
    @SerialName("card_template_id") val cardTemplateId: String = "",
    val culturalTemplate: String = "CUSTOM",
    val brideName: String = "",
    val groomName: String = "",
    val hostSide: String = "COUPLE",
    val brideTradition: String = "",
    val groomTradition: String = "",
) : BaseDataClass()
