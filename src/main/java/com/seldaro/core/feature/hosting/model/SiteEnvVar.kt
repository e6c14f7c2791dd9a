package com.seldaro.core.feature.hosting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * One encrypted environment variable row, stored per site and environment.
 */
@Serializable
data class SiteEnvVar(
    val siteId: String = "",
    val env: String = "prod",
    val key: String = "",
    val encryptedValue: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
