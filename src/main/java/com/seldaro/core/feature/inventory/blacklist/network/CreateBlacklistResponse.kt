/*
 * Serializable blacklist create reply with status and message strings, both defaulting to empty.
 */
package com.seldaro.core.feature.inventory.blacklist.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBlacklistResponse(
    val status: String = "",
    val message: String = ""
)
