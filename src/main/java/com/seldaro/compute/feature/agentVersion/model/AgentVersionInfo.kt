/*
 * Holds an agent release's version, release notes link, downloads map and publish time for
 * kotlinx.serialization.
 */
package com.seldaro.compute.feature.agentVersion.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding succeeds when any key is missing.
 */
@Serializable
data class AgentVersionInfo(
    val latestVersion: String = "",
    val releaseNotesUrl: String = "",
    val downloads: Map<String, String> = emptyMap(),
    val publishedAt: String = "",
)
