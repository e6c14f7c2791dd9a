/*
 * Holds a decoded reply with status text, a message and a list of business connections.
 */
package com.seldaro.core.feature.business.connection.network

import com.seldaro.core.feature.business.connection.model.BusinessConnection
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their empty defaults instead of failing.
 */
@Serializable
data class BusinessConnectionRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessConnection> = emptyList()
)
