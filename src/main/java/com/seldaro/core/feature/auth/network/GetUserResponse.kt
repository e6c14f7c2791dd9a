/*
 * Serializable user reply; defaults let absent keys decode as empty strings or a null payload.
 */
package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

@Serializable
data class GetUserResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: SeldaroUser? = null
)
