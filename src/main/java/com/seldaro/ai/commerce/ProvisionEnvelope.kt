/*
 * Internal serializable wrapper of status and message strings plus a ProvisionResult payload that
 * decodes as null when absent.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
internal data class ProvisionEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: ProvisionResult? = null,
)
