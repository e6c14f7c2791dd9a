/*
 * Serializable brand record; all fields have defaults, so decoding accepts omitted fields.
 */
package com.seldaro.core.feature.inventory.brand.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    val brandId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val description: String = ""
): BaseDataClass()
