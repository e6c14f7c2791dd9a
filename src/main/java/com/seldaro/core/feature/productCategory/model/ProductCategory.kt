/*
 * Serializable product category record, scoped by user, business and store ids, with defaults for
 * every field.
 */
package com.seldaro.core.feature.productCategory.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class ProductCategory(
    val productCategoryId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val image: String = ""
) : BaseDataClass()
