/*
 * Holds the hosting API base path and its route segment names as compile-time string constants for
 * building request paths.
 */
package com.seldaro.core.feature.hosting.event

object HostingEvent {

    const val api = "/api/hosting"

    const val SITES       = "sites"
    const val DOMAINS     = "domains"
    const val DEPLOYMENTS = "deployments"
    const val VERIFY      = "verify"
    const val FINALIZE    = "finalize"
    const val PROMOTE     = "promote"
    const val ROLLBACK    = "rollback"
}
