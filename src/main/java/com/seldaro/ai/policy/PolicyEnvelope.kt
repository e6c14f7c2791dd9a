/*
 * Serializable wrapper pairing a status and message with an optional AiOrgPolicy payload, which
 * decodes as null when absent.
 */
package com.seldaro.ai.policy

import com.seldaro.core.feature.aigateway.model.AiOrgPolicy
import kotlinx.serialization.Serializable

@Serializable
internal class PolicyEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: AiOrgPolicy? = null,
)
