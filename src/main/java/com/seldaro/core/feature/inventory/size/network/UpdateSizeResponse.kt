/*
 * Serializable reply carrying status and message text; payload holds a Size and stays null when
 * that field is absent.
 */
package com.seldaro.core.feature.inventory.size.network

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSizeResponse(
    val status: String = "",
    val message: String = "",
    val payload: Size? = null
)
