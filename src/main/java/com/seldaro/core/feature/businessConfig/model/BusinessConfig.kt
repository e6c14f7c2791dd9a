/*
 * Serializable value holding business, store and currency identifiers plus three theme colors.
 */
package com.seldaro.core.feature.businessConfig.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields: IDs and currency become
 * empty strings and colors fall back to fixed hex values.
 */
@Serializable
data class BusinessConfig(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",
    val primaryColor: String = "#6750A4",
    val secondaryColor: String = "#625B71",
    val tertiaryColor: String = "#7D5260"
) : BaseDataClass()
