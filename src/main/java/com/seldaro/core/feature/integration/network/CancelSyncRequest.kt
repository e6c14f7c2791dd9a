/*
 * Carries the job ID and business ID used to cancel a sync job.
 */
package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelSyncRequest(val jobId: String, val businessId: String)
