/*
 * Models an offer banner as a serializable data record.
 */
package com.seldaro.core.feature.offerBanner.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Every field has a default; uniqueId defaults to the current epoch milliseconds at construction.
 */
@Serializable
data class OfferBanner(
    val uniqueId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val fileUrl: String = "",
) : BaseDataClass()
