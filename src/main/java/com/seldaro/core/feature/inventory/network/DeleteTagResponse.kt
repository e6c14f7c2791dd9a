/*
 * Serializable status and message pair, each defaulting to empty when absent.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTagResponse(
    val status: String = "",
    val message: String = ""
)
