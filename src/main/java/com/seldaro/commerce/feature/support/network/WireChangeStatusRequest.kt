/*
 * Serializable body for a status change; omitted fields decode as empty strings.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class WireChangeStatusRequest(
    val status: String = "",
    val resolution: String = ""
)
