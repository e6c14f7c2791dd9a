/*
 * Serializable response whose status and message default to empty and whose MasterBusiness payload
 * defaults to null.
 */
package com.seldaro.core.feature.master.business.network

import com.seldaro.core.feature.master.business.model.MasterBusiness
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMasterBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: MasterBusiness? = null
)
