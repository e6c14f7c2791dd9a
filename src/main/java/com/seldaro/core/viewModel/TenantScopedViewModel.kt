package com.seldaro.core.viewModel

import androidx.compose.runtime.mutableStateMapOf
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Base [AppViewModel] for ViewModels whose state is keyed per tenant ([TenantKey]).
 *
 * Maps created through [scoped] are registered so that [clearAllTenants] can clear all of them, which also happens
 * when the ViewModel is cleared.
 */
abstract class TenantScopedViewModel : AppViewModel() {
    /** Registry of every map this ViewModel created through [scoped]. */
    private val scopedMaps = mutableListOf<MutableMap<TenantKey, *>>()

    /**
     * The tenant identity for the current [SeldaroClientConfig.appId]. If the app id differs from the one seen by
     * the previous call, [onAppIdChanged] is called before returning.
     */
    fun currentTenantKey(): TenantKey {
        val appId = SeldaroClientConfig.appId
        // An empty previous id means no baseline yet, so the first call doesn't notify. The same
        // holds for any call that follows an empty id.
        if (appId != lastSeenAppId && lastSeenAppId.isNotEmpty()) {
            // This runs before the baseline is updated and before the new key is returned, so
            // overrides can react before callers use the new tenant.
            onAppIdChanged(lastSeenAppId, appId)
        }
        lastSeenAppId = appId
        return TenantKey(appId)
    }

    /** Last observed tenant identity -- empty until the first [currentTenantKey] call establishes a baseline. */
    private var lastSeenAppId: String = ""

    /**
     * Creates a snapshot-state map keyed by [TenantKey] and registers it for [clearAllTenants].
     */
    protected fun <V> scoped(): MutableMap<TenantKey, V> {
        val map = mutableStateMapOf<TenantKey, V>()
        // Every call registers another map. The registry holds them for the ViewModel's whole
        // lifetime.
        scopedMaps.add(map)
        return map
    }

    /** Clears every map created through [scoped], for all tenants. */
    fun clearAllTenants() {
        scopedMaps.forEach { it.clear() }
    }

    public override fun onCleared() {
        // Scoped state is cleared before the superclass teardown runs.
        clearAllTenants()
        super.onCleared()
    }

    /** Called by [currentTenantKey] when the app id changes; does nothing by default. */
    open fun onAppIdChanged(oldAppId: String, newAppId: String) {
    }
}
