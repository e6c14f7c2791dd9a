/*
 * Holds a decoded status string, a message and a list of MasterBusiness entries.
 */
package com.seldaro.core.feature.master.business.network

import com.seldaro.core.feature.master.business.model.MasterBusiness
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a body missing any key still decodes, leaving empty values.
 */
@Serializable
data class RetrieveMasterBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<MasterBusiness> = emptyList()
)
