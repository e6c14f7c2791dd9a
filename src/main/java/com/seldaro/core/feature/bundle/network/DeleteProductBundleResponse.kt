/*
 * Decodes the reply to a bundle deletion; absent keys fall back to empty strings.
 */
package com.seldaro.core.feature.bundle.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductBundleResponse(
    val status: String = "",
    @SerialName("Error")
    val error: String = "",
    val message: String = ""
)
