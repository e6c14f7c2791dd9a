/*
 * Serializable payload holding a single id, which defaults to an empty string when omitted.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteColorRequest(
    val id: String = ""
)
