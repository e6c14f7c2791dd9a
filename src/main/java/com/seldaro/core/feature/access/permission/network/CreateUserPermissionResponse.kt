/*
 * Serializable reply with a status, a message and an optional UserPermission payload.
 */
package com.seldaro.core.feature.access.permission.network

import com.seldaro.core.feature.access.permission.model.UserPermission
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as empty strings or null.
 */
@Serializable
data class CreateUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: UserPermission? = null,
)
