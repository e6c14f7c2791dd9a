/*
 * Lists the mesh tiers, each encoded in JSON as its lowercase SerialName.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshTier {
    @SerialName("enterprise")
    ENTERPRISE,

    @SerialName("general")
    GENERAL,

    @SerialName("pro")
    PRO,
}
