/*
 * Holds one customer segment of a business as a serializable record, with its matching criteria
 * kept as three plain strings: type, operator and value.
 */
package com.seldaro.core.feature.campaign.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields; isActive defaults to true,
 * customerCount to zero and the strings to empty.
 */
@Serializable
data class CustomerSegment(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val criteriaType: String = "",
    val criteriaOperator: String = "",
    val criteriaValue: String = "",
    val customerCount: Int = 0,
    val isActive: Boolean = true,
    val createdBy: String = ""
) : BaseDataClass()
