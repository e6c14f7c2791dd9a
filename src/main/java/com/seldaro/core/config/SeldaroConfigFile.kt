package com.seldaro.core.config

import kotlinx.serialization.Serializable

/**
 * Config file schema.
 *
 * Only `apiKey` is required; the other fields fall back to their defaults.
 */
@Serializable
data class SeldaroConfigFile(
	val apiKey: String,
	val apiBaseUrl: String = "https://api.sdk-vendor.example",
	val environment: String = "production",
	val modules: List<String> = emptyList()
)
