/*
 * Serializable body holding env and deploymentId; decoding fails if either is missing.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class RollbackRequest(val env: String, val deploymentId: String)
