/*
 * Serializable wrapper for a single preference response; when a field is missing, status decodes
 * as an empty string and message and payload as null.
 */
package com.seldaro.core.feature.adminpreferences.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PreferenceEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: AdminPreferenceEntry? = null
)
