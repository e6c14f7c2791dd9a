/*
 * Serializable wrapper with a single id field that defaults to an empty string.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePriceTierRequest(
    val id: String = ""
)
