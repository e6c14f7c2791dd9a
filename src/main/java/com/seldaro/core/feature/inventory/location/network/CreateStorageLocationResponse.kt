/*
 * Models the reply to creating a storage location; absent status, message or payload keys decode
 * as empty strings or null.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.serialization.Serializable

@Serializable
data class CreateStorageLocationResponse(
    val status: String = "",
    val message: String = "",
    val payload: StorageLocation? = null,
)
