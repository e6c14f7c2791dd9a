/*
 * Serializable data record with defaults for every field, so it can be built with no arguments or
 * decoded from partial input.
 */
package com.seldaro.core.feature.productSubCategory.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * The id defaults to the current epoch time in milliseconds, so two objects created in the same
 * millisecond share an id.
 */
@Serializable
data class ProductSubCategory(
    val productSubCategoryId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val image: String = "",
) : BaseDataClass()
