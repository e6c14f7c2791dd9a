/*
 * Serializable response holding a status, a message and an optional updated user permission.
 */
package com.seldaro.core.feature.access.permission.network

import com.seldaro.core.feature.access.permission.model.UserPermission
import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: UserPermission? = null
)
