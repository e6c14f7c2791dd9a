/*
 * Links a user id to a permission and resource, with active and deletion flags, and inherits the
 * base id, timestamps and version.
 */
package com.seldaro.core.feature.access.permission.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class UserPermission(
    val userId: String = "",
    val permission: String = "",
    val resource: String = "",
    val isActive: Boolean = true,
    val isDeleted:Int = 0,
) : BaseDataClass()
