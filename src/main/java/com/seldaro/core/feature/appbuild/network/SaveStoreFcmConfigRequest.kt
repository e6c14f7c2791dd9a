/*
 * Serializable request body pairing the required business and store IDs with optional project,
 * app-identifier, credential and key strings.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

/**
 * Optional fields default to empty strings rather than null, so callers and decoders may omit
 * them.
 */
@Serializable
data class SaveStoreFcmConfigRequest(
    val businessId: String,
    val storeId: String,
    val buildConfigId: String = "",
    val projectId: String = "",
    val androidPackageName: String = "",
    val iosBundleId: String = "",
    val serviceAccountJson: String = "",
    val webApiKey: String = "",
    val senderIdAndroid: String = "",
)
