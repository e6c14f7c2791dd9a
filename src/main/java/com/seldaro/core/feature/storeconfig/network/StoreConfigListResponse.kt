/*
 * Serializable reply wrapping a list of store config items; defaults let a reply with missing
 * fields still decode, with an empty list.
 */
package com.seldaro.core.feature.storeconfig.network

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import kotlinx.serialization.Serializable

@Serializable
data class StoreConfigListResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<StoreConfigItem> = emptyList()
)
