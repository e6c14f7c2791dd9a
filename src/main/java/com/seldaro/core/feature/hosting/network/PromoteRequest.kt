/*
 * Serializable body with from and to strings, both required when decoding.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class PromoteRequest(val from: String, val to: String)
