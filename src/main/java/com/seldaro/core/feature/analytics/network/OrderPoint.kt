/*
 * Serializable labelled order count; a missing label or count decodes to an empty string or zero.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderPoint(
    val label: String = "",
    val count: Int = 0
)
