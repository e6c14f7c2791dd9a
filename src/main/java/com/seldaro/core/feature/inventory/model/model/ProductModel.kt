/*
 * Serializable product-model record scoped by user, business and store ids; every field has a
 * default, so an instance can be built with no arguments.
 */
package com.seldaro.core.feature.inventory.model.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/**
 * modelId defaults to the current time in epoch milliseconds, so two instances created in the same
 * millisecond get the same id.
 */
@Serializable
data class ProductModel(
    val modelId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val version: String = "",
    val description: String = "",
) : BaseDataClass() {
}
