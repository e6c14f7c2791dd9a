/*
 * Serializable deployment settings in which every field has a default, so an empty object decodes;
 * clean URLs start enabled and the SPA fallback starts disabled.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class DeployConfig(
    val spaFallback: Boolean = false,
    val notFoundPath: String? = null,
    val cleanUrls: Boolean = true,
    val headers: Map<String, String> = emptyMap(),
)
