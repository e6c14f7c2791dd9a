package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Disk snapshot of the training host; absent fields are `null`. */
@Serializable
data class DiskInfo(
    @SerialName("free_bytes") val freeBytes: Long? = null,
    @SerialName("training_root") val trainingRoot: String? = null,
)
