/*
 * Serializable pair of a tax config id and its businessId.
 */
package com.seldaro.commerce.feature.tax.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTaxConfigRequest(
    val id: String,
    val businessId: String
)
