/*
 * Models the decoded reply that carries business stores together with a status and a message.
 */
package com.seldaro.core.feature.business.store.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization treats any absent field as optional when
 * decoding.
 */
@Serializable
data class RetrieveBusinessStoreResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessStore> = emptyList(),
)
