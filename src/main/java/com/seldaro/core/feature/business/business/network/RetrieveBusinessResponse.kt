/*
 * Serializable response with a status, a message and a list of Business payloads; each field takes
 * its default when absent from the decoded input.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Business> = emptyList()
)
