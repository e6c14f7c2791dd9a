/*
 * Serializable request body holding one required id string with no default.
 */
package com.seldaro.core.feature.access.permission.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserPermissionRequest(
    val id: String,
)
