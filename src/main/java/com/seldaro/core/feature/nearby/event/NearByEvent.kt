/*
 * Compile-time string constants: a nearby path prefix and two names.
 */
package com.seldaro.core.feature.nearby.event

object NearByEvent {
    const val api = "/api/nearby/"

    const val retrieve = "retrieve"
    const val search = "search"
}
