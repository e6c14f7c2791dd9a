/*
 * Serializable page of notification templates plus a total count, paging values and a more-results
 * flag.
 */
package com.seldaro.core.feature.notification.template.network

import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as an empty first page with limit 50.
 */
@Serializable
data class NotificationTemplateListPayload(
    val templates: List<NotificationTemplate> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false
)
