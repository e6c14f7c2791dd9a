/*
 * Models a serializable usage response with status, message, grouping and a list of OrgUsageRow
 * entries.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as empty values.
 */
@Serializable
internal data class UsageEnvelope(
    val status: String = "",
    val message: String = "",
    val groupBy: String = "",
    val payload: List<OrgUsageRow> = emptyList(),
)
