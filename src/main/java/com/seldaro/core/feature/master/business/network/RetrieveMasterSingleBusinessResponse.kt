/*
 * Decoded reply for one business, where missing status and message become empty strings and a
 * missing payload stays null.
 */
package com.seldaro.core.feature.master.business.network

import com.seldaro.core.feature.master.business.model.MasterBusiness
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMasterSingleBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: MasterBusiness? = null
)
