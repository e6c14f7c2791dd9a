/*
 * Serializable body with one id; a missing id decodes as an empty string.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteRestockAlertRequest(
    val id: String = ""
)
