/*
 * Holds one store's build-linked project configuration as a kotlinx-serializable value, with the
 * service account JSON and web API key encoded through PiiSerializer while the other fields use
 * default serialization.
 */
package com.seldaro.core.feature.appbuild.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields; isDeleted is an Int flag
 * defaulting to 0, unlike the Boolean isActive and isConfigured.
 */
@Serializable
data class StoreFcmConfig(
    val businessId: String = "",
    val storeId: String = "",
    val buildConfigId: String = "",

    val projectId: String = "",
    val androidPackageName: String = "",
    val iosBundleId: String = "",

    @Serializable(with = PiiSerializer::class)
    val serviceAccountJson: String = "",

    @Serializable(with = PiiSerializer::class)
    val webApiKey: String = "",

    val senderIdAndroid: String = "",

    val isActive: Boolean = true,
    val isConfigured: Boolean = false,
    val isDeleted: Int = 0
) : BaseDataClass()
