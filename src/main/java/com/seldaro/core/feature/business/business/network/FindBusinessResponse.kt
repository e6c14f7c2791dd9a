/*
 * Serializable business-search reply; every field has an empty default, so JSON missing status,
 * message or payload still decodes.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class FindBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Business> = emptyList()
)
