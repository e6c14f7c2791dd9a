/*
 * Serializable status-and-message pair; fields missing from input decode to SUCCESS and an empty
 * message.
 */
package com.seldaro.core.feature.sale.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSaleResponse(
    val status: String = "SUCCESS",
    val message: String = ""
)
