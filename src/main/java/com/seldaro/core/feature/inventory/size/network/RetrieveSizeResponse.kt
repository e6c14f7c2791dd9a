/*
 * Kotlinx-serializable response pairing status and message strings with a list of Size items.
 */
package com.seldaro.core.feature.inventory.size.network

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSizeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Size> = emptyList<Size>()
)
