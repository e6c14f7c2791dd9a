/*
 * Serializable offer record linked to user, business and store ids; every field has a default, so
 * an empty instance can be built.
 */
package com.seldaro.core.feature.inventory.offer.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class Offer(
    val uniqueId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val fileUrl: String = "",
    val name: String = "",
    val offerAmount: String = "",
    val minimumAmount: String = "",
    val description: String = ""
) : BaseDataClass()
