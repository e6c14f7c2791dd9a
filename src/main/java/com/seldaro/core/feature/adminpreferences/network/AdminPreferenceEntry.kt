/*
 * Serializable key-value pair whose defaults let decoding succeed when either field is absent.
 */
package com.seldaro.core.feature.adminpreferences.network

import kotlinx.serialization.Serializable

@Serializable
data class AdminPreferenceEntry(val key: String = "", val value: String = "")
