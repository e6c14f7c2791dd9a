/*
 * Generic serializable response wrapper; each field has a default, so JSON lacking any key still
 * decodes.
 */
package com.seldaro.core.feature.platform.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiEnvelope<T>(
    val status: String = "",
    val message: String? = null,
    val payload: T? = null
)
