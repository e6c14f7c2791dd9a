package com.seldaro.ai.packs

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runtime activation state for domain packs.
 *
 * Packs come from [PackRegistry]. This class layers on a per-pack **enable**
 * toggle persisted in [Settings]:
 *   - Enable: registers the pack's tools with both tool hosts
 *     ([toolDispatcher] and [agentToolRegistry]).
 *   - Disable: unregisters the pack's tools from both hosts.
 */
class PackActivation(
    private val registry: PackRegistry,
    private val settings: Settings,
    private val toolDispatcher: PackToolHost,
    private val agentToolRegistry: PackToolHost,
    scope: CoroutineScope? = null,
) {
    /**
     * Tracks active enabled pack IDs for reactive UI observation.
     */
    private val _enabledPackIds = MutableStateFlow<Set<String>>(emptySet())
    val enabledPackIds: StateFlow<Set<String>> = _enabledPackIds.asStateFlow()

    /**
     * Snapshot of pack IDs that currently have their tools registered. Required (in
     * addition to the settings flag, [isEnabled]) because a pack can be *removed* from
     * the registry after it was enabled, and [PackRegistry.list] then no longer yields
     * it, so we'd never see it here to unregister its tools without remembering what
     * was registered. Synced in [syncFromSettings].
     */
    private var registeredPackIds: Set<String> = emptySet()

    /**
     * The last pack list this loader reconciled, used by the registry-observation watcher
     * to detect an *actual* change (add / delete / edit) and skip the common no-op emissions.
     */
    private var reconciledPacks: List<DomainPackManifest> = registry.list()

    init {
        // Auto-reconcile against the live registry so the runtime-registered tool set
        // follows what the registry emits: an edit / add / delete takes effect immediately.
        scope?.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            registry.packs.collect { live ->
                // Only reconcile on a real change. syncFromSettings against a changed
                // live list is what makes a delete unregister its tools.
                if (live != reconciledPacks) {
                    // Recorded before syncing. The sync reads registry.list(), not this emitted
                    // list.
                    reconciledPacks = live
                    syncFromSettings()
                }
            }
        }
    }

    /**
     * Resolves through packEnabled, so the ToolProviderActivation key overrides the legacy pack_
     * key.
     */
    fun isEnabled(packId: String): Boolean = packEnabled(settings, packId)

    /**
     * Enable or disable a pack. Persists the toggle and immediately adjusts
     * the tool registry so the change takes effect without an app restart.
     */
    fun setEnabled(packId: String, enabled: Boolean) {
        // Written under the ToolProviderActivation key, which wins in packEnabled. It persists
        // even when the pack is unknown, so it applies once that pack appears.
        settings.putBoolean(ToolProviderActivation.settingsKey(packId), enabled)
        val pack = registry.get(packId)
        if (pack == null) {
            Logger.w("PackActivation", "setEnabled('$packId') — unknown pack; setting persisted only")
            return
        }
        apply(pack, enabled)
        // Only reached for known packs, so registeredPackIds never holds IDs the registry does not
        // know.
        registeredPackIds = if (enabled) registeredPackIds + packId else registeredPackIds - packId
        refreshEnabledFlow()
    }

    /**
     * Syncs the runtime registry with the persisted enable/disable state
     * for all discovered packs.
     */
    fun syncFromSettings() {
        val discovered = registry.list()
        val discoveredIds = discovered.map { it.id }.toSet()

        // A pack registered earlier but no longer discovered/installed must lose its
        // tools rather than leave them registered against a now-absent pack.
        (registeredPackIds - discoveredIds).forEach { removedId ->
            toolDispatcher.unregisterPack(removedId)
            // Both hosts are cleared so neither keeps tools for the removed pack.
            agentToolRegistry.unregisterPack(removedId)
            Logger.i("PackActivation", "Pack '$removedId' removed — tools unregistered")
        }

        // Disabled packs are also passed through, so their tools are unregistered, not just left
        // out.
        discovered.forEach { pack -> apply(pack, isEnabled(pack.id)) }
        // Rebuilt from settings rather than patched, so it matches exactly what the loop above
        // registered.
        registeredPackIds = discovered.filter { isEnabled(it.id) }.map { it.id }.toSet()
        refreshEnabledFlow()
    }

    private fun apply(pack: DomainPackManifest, enabled: Boolean) {
        if (enabled) {
            toolDispatcher.registerPack(pack)
            agentToolRegistry.registerPack(pack)
            Logger.i("PackActivation", "Pack '${pack.id}' enabled — ${pack.tools.size} tool(s) registered")
        } else {
            toolDispatcher.unregisterPack(pack.id)
            agentToolRegistry.unregisterPack(pack.id)
        }
    }

    private fun refreshEnabledFlow() {
        // Filtered by the registry list, so an ID enabled in settings but not in the registry is
        // not emitted.
        _enabledPackIds.value = registry.list().filter { isEnabled(it.id) }.map { it.id }.toSet()
    }

    companion object {
        /**
         * Legacy key format, e.g. packId "weather" gives "pack_weather_enabled". It is still read
         * by packEnabled and removed by migratePackKey.
         */
        fun settingsKey(packId: String) = "pack_${packId}_enabled"
    }
}
