/*
 * Holds one user's deletion request for an app, with its status, reason and retention end date
 * under matching serialized keys.
 */
package com.seldaro.core.feature.compliance.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty strings, zero or PENDING.
 */
@Serializable
data class DataDeletionRequest (
    @SerialName("userId")
    val userId: String = "",
    @SerialName("appId")
    val appId: String = "",
    @SerialName("status")
    val status: DataDeletionStatus = DataDeletionStatus.PENDING,
    @SerialName("reason")
    val reason: String = "",
    @SerialName("retentionEndDate")
    val retentionEndDate: String = "",
    @SerialName("isDeleted")
    val isDeleted: Int = 0,
) : BaseDataClass()
