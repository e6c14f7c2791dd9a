/*
 * Carries the log lines sent for one job and node; each field defaults to empty.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class PushLogsRequest(
    val jobId: String = "",
    val nodeId: String = "",
    val logLines: List<String> = emptyList()
)
