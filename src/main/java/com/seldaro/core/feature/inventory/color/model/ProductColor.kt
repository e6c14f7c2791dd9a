/*
 * A serializable product color record scoped by user, business and store, holding name, code, hex
 * and separate r, g, b and a channel values.
 */
package com.seldaro.core.feature.inventory.color.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class ProductColor(
    val colorId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val code: String = "",
    val hex: String = "",
    val r: Long = 0,
    val g: Long = 0,
    val b: Long = 0,
    val a: Long = 0,
    val description: String = "",
) : BaseDataClass()
