/*
 * Request body for creating a platform profile; every field has a default, so an instance can be
 * built with only some fields set, and kotlinx decoding fills absent keys.
 */
package com.seldaro.core.feature.userplatformprofile.network

import kotlinx.serialization.Serializable

/**
 * Only profilePicture is nullable; the rest default to empty strings or zero.
 */
@Serializable
data class CreatePlatformProfileRequest(
    val appId: String = "",
    val name: String = "",
    val businessTypeId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val address: String = "",
    val gender: Int = 0,
    val whatsapp: String = "",
    val deviceId: String = "",
    val fcmToken: String = "",
    val profilePicture: String? = null
)
