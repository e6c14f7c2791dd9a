/*
 * Holds the outcome of one hedge effectiveness test as a serializable value.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so a no-argument instance reports isEffective true with every
 * amount zero.
 */
@Serializable
data class HedgeEffectivenessResult(
    val testDate: String = "",
    val hedgedItemChange: Double = 0.0,
    val hedgingInstrumentChange: Double = 0.0,
    val effectivenessRatio: Double = 0.0,
    val isEffective: Boolean = true,
    val ineffectivenessAmount: Double = 0.0
) : BaseDataClass()
