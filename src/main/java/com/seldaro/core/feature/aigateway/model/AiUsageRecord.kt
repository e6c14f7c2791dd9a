package com.seldaro.core.feature.aigateway.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Wire/local representation of an AI usage event.
 */
@Serializable
data class AiUsageRecord(
    val businessId: String = "",
    val userId: String = "",
    val appId: String = "",
    val model: String = "",
    val vendor: String = "",
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val costMicros: Long = 0,
    val latencyMs: Long = 0,
    val ttfbMs: Long = 0,
    val finishReason: String = "",
    val source: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
