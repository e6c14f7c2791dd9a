package com.seldaro.mesh

import com.seldaro.mesh.model.MeshRoutingPolicy
import com.seldaro.mesh.model.MeshTier

/**
 * Resolves the effective [MeshRoutingPolicy] from a user's account tier + private mode.
 * Thin wrapper over [MeshRoutingPolicy.resolve].
 */
object MeshRouteResolver {
    /**
     * Adds no logic of its own; routing rules belong in MeshRoutingPolicy.resolve.
     */
    fun policyFor(tier: MeshTier, privateMode: Boolean): MeshRoutingPolicy =
        MeshRoutingPolicy.resolve(tier, privateMode)
}
