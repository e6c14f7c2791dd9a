/*
 * Holds the HTTP header name that carries a step-up token.
 */
package com.seldaro.core.feature.gathering.network

object GatheringRoleHeaders {
    const val STEP_UP_TOKEN: String = "X-Step-Up-Token"
}
