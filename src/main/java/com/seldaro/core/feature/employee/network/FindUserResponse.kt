/*
 * Serializable user-lookup reply whose fields, when absent from the input, fall back to empty
 * strings and a null payload.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

@Serializable
data class FindUserResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: SeldaroUser? = null
)
