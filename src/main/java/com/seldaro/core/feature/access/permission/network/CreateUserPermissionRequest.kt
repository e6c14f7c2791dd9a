/*
 * Serializable request body holding three required strings: a user id, a permission and a
 * resource.
 */
package com.seldaro.core.feature.access.permission.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserPermissionRequest(
    val userId: String,
    val permission: String,
    val resource: String,
)
