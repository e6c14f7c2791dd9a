/*
 * Serializable wrapper for a list of preferences; a missing payload decodes to an empty list
 * rather than null, so callers can iterate it without a null check.
 */
package com.seldaro.core.feature.adminpreferences.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PreferenceListEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: List<AdminPreferenceEntry> = emptyList()
)
