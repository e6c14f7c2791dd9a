/*
 * Constants giving the platform API base path and three action names.
 */
package com.seldaro.core.feature.platform.event

object PlatformEvent {
    const val api = "/api/platform/"
    const val RETRIEVE = "retrieve"
    const val FIND = "find"
    const val DELETE = "delete"
}
