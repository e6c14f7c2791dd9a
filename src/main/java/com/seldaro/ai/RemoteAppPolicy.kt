package com.seldaro.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * App policy as sent by the server.
 *
 * Every leaf field is nullable so each flag independently falls back to
 * its default when absent.
 */
@Serializable
internal data class RemoteAppPolicy(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("min_version") val minVersion: String? = null,
    @SerialName("recommended_version") val recommendedVersion: String? = null,
    @SerialName("agent_execution_enabled") val agentExecutionEnabled: Boolean? = null,
    @SerialName("notice") val notice: String? = null,
) {
    /**
     * NONE keeps schemaVersion at 1, which is in SUPPORTED_SCHEMA_VERSIONS. A payload without
     * schema_version also decodes as version 1, so it counts as supported.
     */
    companion object {
        /** Every known schema_version this client understands. */
        val SUPPORTED_SCHEMA_VERSIONS: Set<Int> = setOf(1)

        /** Policy with every field left at its default. */
        val NONE: RemoteAppPolicy = RemoteAppPolicy()
    }
}
