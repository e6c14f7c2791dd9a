/*
 * Serializable record of one app event, holding its type, payload text, timestamp and a status
 * with retry count and optional error.
 */
package com.seldaro.core.feature.sync.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class SyncEvent(
    val eventId: String = "",
    val appId: String = "",
    val eventType: String = "",
    val payload: String = "",
    val timestamp: Long = 0,
    val status: String = "PENDING",
    val retryCount: Int = 0,
    val errorMessage: String? = null
) : BaseDataClass()
