/*
 * Serializable deployment record that maps string keys to AssetEntry values; because every field
 * has a default, kotlinx decoding accepts input that omits any of them.
 */
package com.seldaro.core.feature.hosting.model

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentManifest(
    val deploymentId: String      = "",
    val siteId:       String      = "",
    val createdAt:    String      = "",
    val assets:       Map<String, AssetEntry> = emptyMap()
)
