/*
 * Serializable task-query filters: every string field defaults to empty, while page and limit are
 * nullable and default to null.
 */
package com.seldaro.core.feature.task.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTaskRequest(
    val userId: String = "",
    val status: String = "",
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = "",
    val page: Int? = null,
    val limit: Int? = null,
    val scope: String = ""
)
