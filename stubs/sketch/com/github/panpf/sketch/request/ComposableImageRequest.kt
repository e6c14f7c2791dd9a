// Stand-in for Sketch's image request types (com.github.panpf.sketch.request), which have no JVM artifact
// served here. Only the members the project calls.
package com.github.panpf.sketch.request

/** A request for the image at [uri]. */
class ComposableImageRequest(val uri: String)

/** Where a load stands. */
sealed interface LoadState {
    data object Started : LoadState
    data object Success : LoadState
    data class Error(val throwable: Throwable) : LoadState
}
