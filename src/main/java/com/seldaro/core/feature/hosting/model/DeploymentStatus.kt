/*
 * Holds deployment state names as compile-time String constants rather than an enum type.
 */
package com.seldaro.core.feature.hosting.model

object DeploymentStatus {
    const val PENDING    = "pending"
    const val UPLOADING  = "uploading"
    const val READY      = "ready"
    const val FAILED     = "failed"
    const val SUPERSEDED = "superseded"
}
