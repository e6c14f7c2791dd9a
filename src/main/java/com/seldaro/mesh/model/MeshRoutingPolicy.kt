/*
 * Describes how mesh work is routed for a tier, serialized with snake_case field names, and builds
 * each policy from a tier and private-mode flag through resolve.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, which equal resolve(PRO, false) rather
 * than any GENERAL result.
 */
@Serializable
data class MeshRoutingPolicy(
    val tier: MeshTier = MeshTier.GENERAL,
    @SerialName("consume_scope") val consumeScope: MeshConsumeScope = MeshConsumeScope.FLEET,
    @SerialName("allow_contribute") val allowContribute: Boolean = false,
    @SerialName("private_mode") val privateMode: Boolean = false,
    @SerialName("allow_cloud_fallback") val allowCloudFallback: Boolean = true,
) {
    companion object {
        /**
         * Builds the routing policy for the given tier and private-mode setting.
         */
        fun resolve(tier: MeshTier, privateMode: Boolean): MeshRoutingPolicy = when (tier) {
            // ENTERPRISE keeps work inside the organization: ORG_ONLY consumption, contribution
            // allowed, no cloud fallback.
            MeshTier.ENTERPRISE ->
                MeshRoutingPolicy(
                    tier = tier,
                    consumeScope = MeshConsumeScope.ORG_ONLY,
                    allowContribute = true,
                    privateMode = privateMode,
                    allowCloudFallback = false,
                )
            // PRO consumes from the fleet and never contributes; privateMode is stored but changes
            // nothing else.
            MeshTier.PRO ->
                MeshRoutingPolicy(
                    tier = tier,
                    consumeScope = MeshConsumeScope.FLEET,
                    allowContribute = false,
                    privateMode = privateMode,
                    allowCloudFallback = true,
                )
            // Only GENERAL lets privateMode change scope: resolve(GENERAL, false) gives OPEN_POOL,
            // while true narrows it to FLEET.
            MeshTier.GENERAL ->
                MeshRoutingPolicy(
                    tier = tier,
                    consumeScope = if (privateMode) MeshConsumeScope.FLEET else MeshConsumeScope.OPEN_POOL,
                    allowContribute = true,
                    privateMode = privateMode,
                    allowCloudFallback = true,
                )
        }
    }
}
