/*
 * Serializable permission update request; every field is nullable and defaults to null, so callers
 * may leave any unset.
 */
package com.seldaro.core.feature.access.permission.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserPermissionRequest(
    val userId: String? = null,
    val permission: String? = null,
    val resource: String? = null,
    val isActive: Boolean? = null,
)
