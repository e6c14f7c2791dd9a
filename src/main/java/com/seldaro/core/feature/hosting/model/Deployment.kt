/*
 * Holds one site deployment's environment, status, manifest key, asset totals and creating user as
 * a serializable record.
 */
package com.seldaro.core.feature.hosting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field.
 */
@Serializable
data class Deployment(
    val siteId: String = "",
    val env: String = "prod",
    val status: String = "pending",
    val manifestKey: String = "",
    val assetCount: Int = 0,
    val totalBytes: Long = 0,
    val createdByUserId: String = "",
) : BaseDataClass()
