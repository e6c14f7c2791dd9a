/*
 * Serializable request carrying a tracking number, which defaults to empty when omitted.
 */
package com.seldaro.core.feature.delivery.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackByNumberRequest(
    val trackingNumber: String = ""
)
