/*
 * Serializable discount record; every field has a default, so fields absent from input decode to
 * those defaults.
 */
package com.seldaro.core.feature.inventory.discount.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable
import kotlin.time.Clock

@Serializable
data class Discount(
    val discountId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val amount: Long = 0,
    val description: String = ""
) : BaseDataClass()
