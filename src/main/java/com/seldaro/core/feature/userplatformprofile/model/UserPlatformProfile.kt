/*
 * Holds one user's per-app profile as an immutable serializable value with role, job, contact,
 * device-token and cohort fields.
 */
package com.seldaro.core.feature.userplatformprofile.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; only profilePicture may be
 * null.
 */
@Serializable
data class UserPlatformProfile(
    val userId: String = "",
    val appId: String = "",
    val roleType: String = "",
    val businessTypeId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val name: String = "",
    val address: String = "",
    val gender: Int = 0,
    val whatsapp: String = "",
    val deviceId: String = "",
    val fcmToken: String = "",
    val cohort: String = "",
    val cohortJoinedAt: String = "",
    val profilePicture: String? = null,
    val isDeleted: Int = 0,
) : BaseDataClass()
