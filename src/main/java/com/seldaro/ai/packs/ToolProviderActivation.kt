package com.seldaro.ai.packs

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.ToolCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enables/disables Tool Provider packs per pack and tells the live [ToolCatalog]
 * to refresh whenever a pack is toggled or the state is synced.
 */
class ToolProviderActivation(
    private val registry: PackRegistry,
    private val settings: Settings,
    private val catalog: () -> ToolCatalog?,
    private val scope: CoroutineScope,
    /** Optional legacy activation to keep in sync. */
    private val legacy: PackActivation? = null,
) {
    fun isEnabled(packId: String): Boolean = packEnabled(settings, packId)

    /** Manifests of the registered packs that are enabled. */
    fun enabledPacks(): List<DomainPackManifest> =
        registry.list().filter { isEnabled(it.id) }

    /** Toggle a pack, persist the choice and refresh the catalog. */
    fun setEnabled(packId: String, enabled: Boolean) {
        migrateKey(packId)
        settings.putBoolean(settingsKey(packId), enabled)
        legacy?.setEnabled(packId, enabled)
        // Gives reasons such as "pack_disabled:web".
        refresh("pack_${if (enabled) "enabled" else "disabled"}:$packId")
    }

    /** Migrates the keys of all registered packs, syncs the legacy activation and refreshes the catalog. */
    fun sync() {
        // Migrate any legacy keys.
        for (m in registry.list()) migrateKey(m.id)
        legacy?.syncFromSettings()
        refresh("sync")
    }

    private fun refresh(reason: String) {
        // The catalog is looked up on every call; while it is null the toggle is still persisted
        // but no refresh is sent.
        val cat = catalog() ?: return
        // The refresh is launched asynchronously, so callers return before the catalog reflects
        // the change.
        scope.launch { cat.refresh(reason) }
    }

    private fun migrateKey(packId: String) = migratePackKey(settings, packId)

    companion object {
        // For pack "web" this yields "toolprovider_pack:web_enabled".
        fun settingsKey(packId: String) = "toolprovider_pack:${packId}_enabled"
    }
}
