package com.seldaro.core.feature.appbuild.model

import kotlinx.serialization.Serializable

/**
 * Represents the target build platform for an app release.
 */
@Serializable
enum class AppPlatform {
    /**
     * Serialized by constant name, so renaming an entry changes the encoded value.
     */
    ANDROID,
    IOS,
    WEB,
    JVM
}
