/*
 * Serializable request data: a business ID, three string filters and page/limit paging values.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

/**
 * Only businessId must be given; the filters default to empty strings, with page 1 and limit 50.
 */
@Serializable
data class RetrieveNotificationTemplateRequest(
    val businessId: String,
    val event: String = "",
    val channel: String = "",
    val language: String = "",
    val page: Int = 1,
    val limit: Int = 50,
)
