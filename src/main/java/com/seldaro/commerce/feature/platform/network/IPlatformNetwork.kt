package com.seldaro.commerce.feature.platform.network

import com.seldaro.core.feature.platform.network.PlatformListResponse
import com.seldaro.core.feature.platform.network.PlatformResponse

/**
 * Network abstraction for platform operations.
 */
internal interface IPlatformNetwork {
    /**
     * Retrieve connected platforms.
     */
    fun retrieve(onResult: (PlatformListResponse?) -> Unit)

    /**
     * Find a specific platform by ID.
     */
    fun find(id: String, onResult: (PlatformResponse?) -> Unit)
}
