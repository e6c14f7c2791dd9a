/*
 * Persists named training targets as one sorted JSON list in Settings and mirrors it in a
 * StateFlow, while each target's token sits in CredentialStorage under a key derived from its
 * name. The list is read once at construction, and every change goes through write. Token calls
 * look the target up by name first.
 */
package com.seldaro.ai.training

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/** Settings key holding all targets as JSON. */
private const val KEY_TARGETS = "training_targets_json"

/**
 * Named training targets persisted in Settings; their tokens are kept in
 * [CredentialStorage], keyed per target name.
 */
class SettingsTrainingTargetsStore(
    private val settings: Settings,
    private val credentials: CredentialStorage,
) : TrainingTargetsStore {
    private val serializer = ListSerializer(TrainingTarget.serializer())
    /**
     * Settings is read only here, so later edits made to Settings outside this store are not seen.
     */
    private val state = MutableStateFlow(read())
    override val targets: StateFlow<List<TrainingTarget>> = state.asStateFlow()

    override fun get(name: String): TrainingTarget? = state.value.find { it.name == name }

    override fun upsert(target: TrainingTarget): TrainingTarget {
        val err = TrainingTargets.nameError(target.name)
        // An invalid name throws IllegalArgumentException with nameError's message.
        require(err == null) { err!! }
        // Any credential key on the input is ignored and replaced by one derived from the name.
        val normalized =
            TrainingTarget(
                target.name,
                TrainingTargets.normalizeEndpoint(target.endpoint),
                TrainingTargets.credentialKeyFor(target.name),
            )
        val existing = state.value.find { it.name == normalized.name }
        // The endpoint changed: drop the token stored for the old one.
        if (existing != null && existing.endpoint != normalized.endpoint) {
            credentials.delete(existing.credentialKey)
        }
        // Replaces any entry with the same name, so names stay unique: upserting b into [a, b]
        // gives [a, new b].
        write(state.value.filterNot { it.name == normalized.name } + normalized)
        return normalized
    }

    override fun remove(name: String): Boolean {
        val existing = state.value.find { it.name == name } ?: return false
        credentials.delete(existing.credentialKey)
        // Names are unique, so exactly one entry is removed.
        write(state.value - existing)
        return true
    }

    /**
     * A blank stored token counts as absent.
     */
    override fun token(name: String): String? = get(name)?.let { credentials.get(it.credentialKey)?.takeIf(String::isNotBlank) }

    override fun saveToken(
        name: String,
        token: String,
    ) {
        // Tokens can be saved only for an existing target, so upsert must come first.
        val target = get(name) ?: throw IllegalArgumentException("no training target named '$name'")
        credentials.set(target.credentialKey, token)
    }

    override fun clearToken(name: String) {
        get(name)?.let { credentials.delete(it.credentialKey) }
    }

    private fun read(): List<TrainingTarget> {
        val raw = settings.getStringOrNull(KEY_TARGETS) ?: return emptyList()
        return try {
            // Entries with invalid names are dropped, and for duplicate names the first is kept.
            trainingJson.decodeFromString(serializer, raw)
                .filter { TrainingTargets.nameError(it.name) == null }
                // Credential keys are always re-derived from the names, not taken from stored data.
                .map { it.copy(credentialKey = TrainingTargets.credentialKeyFor(it.name)) }
                .distinctBy { it.name }
        } catch (e: Exception) {
            // Bad JSON stays in Settings until the next write overwrites it.
            Logger.w(TAG, "ignoring unreadable $KEY_TARGETS: ${e.message}")
            emptyList()
        }
    }

    private fun write(list: List<TrainingTarget>) {
        // Sorting makes the order independent of insertion, and the flow is updated only after
        // putString.
        val sorted = list.sortedBy { it.name }
        settings.putString(KEY_TARGETS, trainingJson.encodeToString(serializer, sorted))
        state.value = sorted
    }

    private companion object {
        const val TAG = "TrainingTargets"
    }
}
