/*
 * Holds one serializable inventory tag record scoped by user, business and store, with every field
 * defaulted so it can be built empty.
 */
package com.seldaro.core.feature.inventory.tag.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * When no tagId is passed, each construction reads the system clock as epoch milliseconds.
 */
@Serializable
data class Tag(
    val tagId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val type: String = "",
    val value: String = "",
    val description: String = ""
) : BaseDataClass()
