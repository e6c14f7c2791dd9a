@file:JvmName("PackActivationKt")

package com.seldaro.ai.packs

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.platform.Logger

private const val TAG = "PackActivation"

/**
 * Registers the tools of every discovered pack whose enable toggle is on
 * into [target], and returns the packs that were activated.
 *
 * Enable resolution via [packEnabled] — honours both the current
 * [ToolProviderActivation] key and the legacy `pack_` key migrated by
 * [migratePackKey].
 */
fun activateEnabledPacks(
    registry: PackRegistry,
    settings: Settings,
    target: AgentToolRegistry,
    isEnabled: (String) -> Boolean = { packEnabled(settings, it) },
): List<DomainPackManifest> {
    // Keeps registry order; the same list is returned to the caller.
    val enabled = registry.list().filter { isEnabled(it.id) }
    enabled.forEach { pack ->
        target.registerPack(pack)
        Logger.i(TAG, "Pack '${pack.id}' registered — ${pack.tools.size} tool(s)")
    }
    return enabled
}

/**
 * IDs of the given packs whose [DomainPackManifest.credentialKey] does
 * NOT resolve to a credential per [hasCredential].
 */
fun enabledWithoutCredential(
    packs: List<DomainPackManifest>,
    hasCredential: (credentialKey: String) -> Boolean,
): List<String> = packs.filterNot { hasCredential(it.credentialKey) }.map { it.id }

/**
 * Pack enable resolver. The current [ToolProviderActivation] key wins when
 * present; otherwise the legacy `pack_` key from [PackActivation.settingsKey]
 * is used. Absent both, the pack is disabled.
 */
fun packEnabled(settings: Settings, packId: String): Boolean {
    val current = ToolProviderActivation.settingsKey(packId)
    if (settings.hasKey(current)) {
        // The key is known to exist, so the false default is never used here.
        return settings.getBoolean(current, false)
    }
    // Neither key set: getBoolean falls back to false, so the pack is disabled.
    return settings.getBoolean(PackActivation.settingsKey(packId), false)
}

/**
 * Copies a legacy `pack_<id>_enabled` flag to its [ToolProviderActivation] key
 * (first-wins) and removes the old key. Idempotent; when no legacy key exists
 * it no-ops (no eager key is minted, so absence keeps flowing through the
 * defaults resolvers).
 */
fun migratePackKey(settings: Settings, packId: String) {
    val current = ToolProviderActivation.settingsKey(packId)
    val legacy = PackActivation.settingsKey(packId)
    // No legacy key means nothing is written, so the current key stays absent.
    if (!settings.hasKey(legacy)) return
    // An existing current key wins and the legacy value is dropped, though still removed below.
    if (!settings.hasKey(current)) {
        settings.putBoolean(current, settings.getBoolean(legacy, false))
        Logger.i(TAG, "Migrated '$legacy' -> '$current'")
    }
    // Removed in both branches, so a second call returns at the hasKey check.
    settings.remove(legacy)
}
