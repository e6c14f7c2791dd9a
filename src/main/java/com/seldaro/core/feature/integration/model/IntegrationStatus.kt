/*
 * Enumerates the six states an integration can report, serialized by constant name.
 */
package com.seldaro.core.feature.integration.model

import kotlinx.serialization.Serializable

/**
 * Integration status
 */
@Serializable
enum class IntegrationStatus {
    PENDING,
    ACTIVE,
    PAUSED,
    ERROR,
    EXPIRED,
    DISCONNECTED
}
