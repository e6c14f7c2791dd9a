/*
 * Holds compile-time string constants for setup: a base API path and a sync name.
 */
package com.seldaro.core.feature.setup.event

object SetupEvent {
    const val api = "/api/setup/"
    const val SYNC = "sync"
}
