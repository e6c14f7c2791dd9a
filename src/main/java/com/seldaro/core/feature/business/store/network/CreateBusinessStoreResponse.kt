/*
 * Holds the create-store reply; defaults let absent JSON keys decode without error, leaving
 * payload null when missing.
 */
package com.seldaro.core.feature.business.store.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessStoreResponse(
    val status: String = "",
    val message: String = "",
    val payload: BusinessStore? = null
)
