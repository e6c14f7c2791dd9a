/*
 * JSON body for a delete call, naming the policy id and its business id.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteReturnPolicyRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String,
)
