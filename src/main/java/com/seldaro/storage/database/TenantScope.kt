package com.seldaro.storage.database

import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Tenant isolation: app code sets the tenant **once** ([SeldaroClientConfig.appId]) and queries
 * built through [scopedQuery] are pinned to it.
 */
object TenantScope {

    /** The active app id, or "" when not set. */
    fun activeAppId(): String = SeldaroClientConfig.appId

    /**
     * Returns [andQuery] with `appId == <active>` AND-ed in, unless it's already scoped (so
     * callers that deliberately set appId keep their value) or no active appId is set.
     */
    fun scopedQuery(andQuery: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        // The key's presence is enough: even a null value is kept as the caller's choice.
        if (andQuery.containsKey(TenantStamp.KEY)) return andQuery
        val appId = activeAppId()
        if (appId.isEmpty()) return andQuery
        // Example: {"status" to "open"} with appId "a1" gives {"status" to "open", "appId" to
        // "a1"}.
        return andQuery + (TenantStamp.KEY to appId)
    }
}
