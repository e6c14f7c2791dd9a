/*
 * Serializable response holding a status string, a message and an optional MasterBusiness payload.
 */
package com.seldaro.core.feature.master.business.network

import com.seldaro.core.feature.master.business.model.MasterBusiness
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any of them is absent.
 */
@Serializable
data class CreateMasterBusinessResponse(

    val status: String = "",

    val message: String = "",

    val payload: MasterBusiness? = null

)
