/*
 * Describes the JSON body for creating a deployment, where only siteSlug must be given and env
 * defaults to prod with an empty manifest.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDeploymentRequest(
    @SerialName("siteSlug")
    val siteSlug: String,
    @SerialName("env")
    val env: String = "prod",
    @SerialName("config")
    val config: DeployConfig = DeployConfig(),
    @SerialName("manifest")
    val manifest: List<ManifestAsset> = emptyList()
)
