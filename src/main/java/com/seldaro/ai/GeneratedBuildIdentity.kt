/*
 * Compile-time constants for the app version, the SDK version and the dynamic model catalog flag,
 * which is off.
 */
package com.seldaro.ai

internal object GeneratedBuildIdentity {
    const val VERSION_NAME = "1.6.5"
    const val SDK_VERSION = "3.0.7"
    const val DYNAMIC_MODEL_CATALOG = false
}
