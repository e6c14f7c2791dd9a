/*
 * Serializable request holding one school id, which has no default, so decoding needs it.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class SchoolRequest(val schoolId: String)
