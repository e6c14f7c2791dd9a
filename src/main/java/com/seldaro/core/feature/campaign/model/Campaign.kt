/*
 * Serializable campaign record; every field has a default, so it can be built or decoded from any
 * subset of values.
 */
package com.seldaro.core.feature.campaign.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Status defaults to DRAFT, other strings to empty and counts to zero; status and type are plain
 * strings, so any value is accepted.
 */
@Serializable
data class Campaign(
    val businessId: String = "",

    val name: String = "",
    val description: String = "",

    val type: String = "",

    val status: String = "DRAFT",

    // Audience targeting
    val targetAudience: String = "",
    val segmentId: String = "",
    val templateId: String = "",

    // Content
    val subject: String = "",
    val content: String = "",

    // Scheduling
    val scheduledAt: String = "",
    val startedAt: String = "",
    val completedAt: String = "",

    // Aggregate metrics
    val totalRecipients: Int = 0,
    val sentCount: Int = 0,
    val openedCount: Int = 0,
    val clickedCount: Int = 0,
    val convertedCount: Int = 0,
    val unsubscribedCount: Int = 0,

    val createdBy: String = ""
) : BaseDataClass()
