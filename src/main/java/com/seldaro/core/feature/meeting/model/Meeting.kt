/*
 * Serializable meeting record built on BaseDataClass, where every field has a default, so any
 * field may be omitted.
 */
package com.seldaro.core.feature.meeting.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class Meeting(
    val meetingId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val title: String = "",
    val description: String = "",
    val from: String = "",
    val to: String = "",
    val status: String = "",
    val reason: String = "",
    val createdBy: String = "",
) : BaseDataClass()
