/*
 * Carries a school's exam total and its class count and class identifiers.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, keys missing from the input decode as zero, an empty string or an empty
 * list.
 */
@Serializable
data class SchoolInfoPayload(
    val schoolId: String = "",
    val totalExams: Int = 0,
    val classCount: Int = 0,
    val classIds: List<String> = emptyList()
)
