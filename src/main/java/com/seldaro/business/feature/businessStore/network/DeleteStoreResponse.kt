/*
 * Serializable reply body for deleting a store, with status and optional message.
 */
package com.seldaro.business.feature.businessStore.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteStoreResponse(
    val status: String = "",
    val message: String? = null
)
