/*
 * Enumerates sync job states, each serialized by its constant name.
 */
package com.seldaro.core.feature.integration.model

import kotlinx.serialization.Serializable

/**
 * Sync job status
 */
@Serializable
enum class SyncJobStatus {
    PENDING,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
