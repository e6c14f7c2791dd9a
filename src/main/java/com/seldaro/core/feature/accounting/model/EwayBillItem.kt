/*
 * Describes one goods line of an e-way bill, with every field defaulting to empty or zero.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when input omits any of these
 * fields.
 */
@Serializable
data class EwayBillItem(
    val productName: String = "",
    val description: String = "",
    val hsnCode: String = "",
    val quantity: Double = 0.0,
    val unit: String = "",
    val taxableValue: Double = 0.0,
    val gstRate: Double = 0.0,
)
