/*
 * Serializable product size record scoped by user, business and store, with an integer deletion
 * flag.
 */
package com.seldaro.core.feature.inventory.size.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable
import kotlin.time.Clock

@Serializable
data class Size(
    val sizeId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val value: String = "",
    val description: String = "",
) : BaseDataClass()
