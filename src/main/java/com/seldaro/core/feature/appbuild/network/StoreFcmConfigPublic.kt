package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

/**
 * Public FCM project config of a store; every field falls back to its default
 * when missing from the payload.
 */
@Serializable
data class StoreFcmConfigPublic(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val buildConfigId: String = "",
    val projectId: String = "",
    val androidPackageName: String = "",
    val iosBundleId: String = "",
    val webApiKey: String = "",
    val senderIdAndroid: String = "",
    val isConfigured: Boolean = false,
)
