/*
 * Holds a serializable user record whose fields, apart from id, default to empty, zero or null, so
 * it can be built or decoded from partial data, and reports whether its role grants admin access.
 */
package com.seldaro.core.feature.auth.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import kotlinx.serialization.Serializable

/**
 * id is the only mutable property and overrides the one in BaseDataClass; an instance built
 * without an id gets a fresh uniqueId().
 */
@Serializable
data class SeldaroUser(
    override var id: String = uniqueId(),
    val roleType: String = "",
    val appId: String = "",
    val businessTypeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val address: String = "",
    val status: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val whatsapp: String = "",
    val gender: Int = 0,
    val deviceId: String = "",
    val fcmToken: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val lastSeen: Long = 0L,
    val email: String? = null,
    val platformId: String? = null,
    val verificationStatus: String? = null,
    val profilePicture: String? = null,
    val cohort: String = "",
    val cohortJoinedAt: String = "",
    val tokenVersion: Int = 0,
) : BaseDataClass() {
    /**
     * Admin status depends only on roleType, which RolePermissions checks for
     * Permission.ADMIN_ALL.
     */
    fun isAdmin(): Boolean = RolePermissions.hasPermission(roleType, Permission.ADMIN_ALL)
}
