/*
 * Response to creating a commission earning; every field has a default, so a body missing any
 * field still decodes, with payload null.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionEarning
import kotlinx.serialization.Serializable

@Serializable
data class CreateCommissionEarningResponse(
    val status: String = "",
    val message: String = "",
    val payload: CommissionEarning? = null
)
