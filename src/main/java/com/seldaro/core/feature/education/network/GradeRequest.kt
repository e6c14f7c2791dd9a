/*
 * Serializable grade request; each of its three fields is nullable and defaults to null, so it may
 * be omitted.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class GradeRequest(
    val gradeId: String? = null,
    val name: String? = null,
    val businessId: String? = null
)
