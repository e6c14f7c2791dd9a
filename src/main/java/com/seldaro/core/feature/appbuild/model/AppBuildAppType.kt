package com.seldaro.core.feature.appbuild.model

import kotlinx.serialization.Serializable

/**
 * The type of application to be built/deployed.
 */
@Serializable
enum class AppBuildAppType {
    /** Customer-facing app */
    CUSTOMER,
    /** Business/Admin app */
    BUSINESS,
    /** Both app types */
    BOTH
}
