/*
 * Serializable delete reply carrying a status, a message and an optional UserPermission.
 */
package com.seldaro.core.feature.access.permission.network

import com.seldaro.core.feature.access.permission.model.UserPermission
import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: UserPermission? = null,
)
