/*
 * Serializable named tax rate with an on/off flag, enabled by default.
 */
package com.seldaro.core.feature.tax.model

import kotlinx.serialization.Serializable

@Serializable
data class TaxComponent(
    val name: String = "",
    val rate: Double = 0.0,
    val isEnabled: Boolean = true
)
