/*
 * Holds a serializable price book record with name, description, business id and active and
 * deleted flags.
 */
package com.seldaro.core.feature.pricing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable

/**
 * Price Book
 * Base Model for Price Book
 */
data class PriceBook(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val isActive: Boolean = true,
    val isDeleted: Int = 0
) : BaseDataClass()
