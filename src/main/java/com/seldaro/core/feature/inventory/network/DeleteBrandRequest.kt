/*
 * Serializable request body holding one id string, defaulted by kotlinx.serialization if the input
 * omits it.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBrandRequest(
    val id: String = ""
)
