/*
 * Serializable inter-state supply amounts by recipient kind; when decoding, any missing field
 * falls back to its 0.0 default.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Gstr3bInterStateSupplies(
    val unregistered: Double = 0.0,
    val composition: Double = 0.0,
    val uin: Double = 0.0,
)
