package com.seldaro.printing.api

import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Process-wide holder of the app and business identifiers used by the printing module.
 */
object AppContextHolder {
    /**
     * A blank appId falls back to SeldaroClientConfig.appId in resolvedAppId(); businessId has no
     * such fallback.
     */
    var appId: String = ""
    var businessId: String = ""

    /** Return [appId] if non-blank, otherwise fall back to [SeldaroClientConfig.appId]. */
    fun resolvedAppId(): String = if (appId.isBlank()) SeldaroClientConfig.appId else appId
}
