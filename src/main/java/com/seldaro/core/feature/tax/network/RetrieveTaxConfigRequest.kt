/*
 * Request naming the business whose tax configuration is fetched; storeId may be omitted and then
 * defaults to empty.
 */
package com.seldaro.core.feature.tax.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTaxConfigRequest(
    val businessId: String,
    val storeId: String = "",
)
