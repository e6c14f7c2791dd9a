/*
 * Serializable request with an optional user id and permission, both defaulting to null.
 */
package com.seldaro.core.feature.access.permission.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveUserPermissionRequest(
    val userId: String? = null,
    val permission: String? = null,
)
