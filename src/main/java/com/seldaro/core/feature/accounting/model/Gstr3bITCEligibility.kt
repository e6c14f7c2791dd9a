/*
 * Serializable GSTR-3B ITC amounts; total and netItc are stored values and are not computed from
 * the other fields here.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Gstr3bITCEligibility(
    val inputs: Double = 0.0,
    val capitalGoods: Double = 0.0,
    val inputServices: Double = 0.0,
    val total: Double = 0.0,
    val reversal: Double = 0.0,
    val netItc: Double = 0.0,
)
