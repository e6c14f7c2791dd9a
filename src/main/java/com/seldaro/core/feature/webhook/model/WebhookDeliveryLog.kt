/*
 * Records one webhook delivery attempt: its target, payload, response status and body, retries,
 * success flag, error and duration in milliseconds.
 */
package com.seldaro.core.feature.webhook.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that leaves out any
 * field.
 */
@Serializable
data class WebhookDeliveryLog(
    override var id: String = uniqueId(),
    val webhookId: String = "",
    val businessId: String = "",
    val event: String = "",
    val url: String = "",
    val payload: String = "",
    val statusCode: Int = 0,
    val response: String? = null,
    val retryCount: Int = 0,
    val success: Boolean = false,
    val errorMessage: String? = null,
    val durationMs: Long = 0,
) : BaseDataClass()
