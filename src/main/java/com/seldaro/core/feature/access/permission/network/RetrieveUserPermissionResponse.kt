/*
 * Serializable response holding a status, a message and UserPermission entries; any field missing
 * during decoding takes its empty default.
 */
package com.seldaro.core.feature.access.permission.network

import com.seldaro.core.feature.access.permission.model.UserPermission
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<UserPermission> = emptyList()
)
