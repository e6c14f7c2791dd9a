/*
 * Serializable response carrying a status, a message and a list of MasterBusiness; each field has
 * a default, so absent JSON keys decode as empty.
 */
package com.seldaro.core.feature.master.business.network

import com.seldaro.core.feature.master.business.model.MasterBusiness
import kotlinx.serialization.Serializable

@Serializable
data class FindMasterBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<MasterBusiness> = emptyList()
)
