package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The artifact-schema version a job ships, with an optional [schemaSha256] hash of the schema.
 */
@Serializable
data class SpecVersionInfo(
    val version: Int = 1,
    val revision: Int = 0,
    @SerialName("schema_sha256") val schemaSha256: String? = null,
)
