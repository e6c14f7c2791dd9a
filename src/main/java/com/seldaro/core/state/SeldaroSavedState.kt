package com.seldaro.core.state

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.concurrent.atomic.AtomicReference

/**
 * Key/value store whose values are held as [JsonElement]s.
 *
 * Can be created empty via [inMemory] or seeded from a snapshot via [from].
 * Flows bound with [asMutableStateFlow] / [asMutableStateFlowNullable] write
 * every emitted value back into the store.
 *
 * Thread-safe (lock-free copy-on-write over [AtomicReference]).
 */
class SeldaroSavedState(
    internal val json: Json,
    initial: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * The caller's map is copied. Each write swaps in a new map rather than mutating this one, so
     * a map read here never changes afterwards.
     */
    private val entries = AtomicReference<Map<String, JsonElement>>(initial.toMap())

    private fun putEntry(key: String, element: JsonElement) {
        // If another write swapped the map between get and compareAndSet, retry against the newer
        // map so neither update is lost.
        while (true) {
            val current = entries.get()
            if (entries.compareAndSet(current, current + (key to element))) return
        }
    }

    // ── Write-through scope ──────────────────────────────────────────────────

    /**
     * Scope in which bound flows write their values through to the store.
     * Lazily created; cancelled if [releaseWriteThrough] is called.
     */
    private val writeScopeRef = AtomicReference<CoroutineScope?>(null)

    private fun activeWriteScope(): CoroutineScope {
        while (true) {
            val current = writeScopeRef.get()
            // A cancelled scope is replaced rather than reused, so bindings made after
            // releaseWriteThrough still write through.
            if (current != null && current.isActive) return current
            // SupervisorJob keeps one failing collector from cancelling the others. Unconfined
            // runs each collector inline until its first suspension, so the current value is
            // stored before launch returns.
            val created = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
            // The loser of the race drops its scope and loops to use the winner's.
            if (writeScopeRef.compareAndSet(current, created)) {
                return SeldaroScope.register(created)
            }
        }
    }

    /** Cancels the async-write scope (safe to call multiple times). */
    internal fun releaseWriteThrough() {
        // getAndSet lets only one caller take and cancel the scope. After release, existing flows
        // stop writing back.
        writeScopeRef.getAndSet(null)?.cancel()
    }

    // ── Store API ─────────────────────────────────────────────────────────────

    /**
     * Decodes the stored value for [key], or null when absent or stored as null.
     */
    fun <T> get(key: String, serializer: KSerializer<T>): T? {
        val element = entries.get()[key] ?: return null
        // A stored JSON null reads back the same as an absent key.
        if (element is JsonNull) return null
        return json.decodeFromJsonElement(serializer, element)
    }

    /**
     * Encodes [value] under [key]; a null value is stored as [JsonNull].
     */
    fun <T> set(key: String, serializer: KSerializer<T>, value: T) {
        putEntry(key, if (value == null) JsonNull else json.encodeToJsonElement(serializer, value))
    }

    /**
     * Binds a hot [StateFlow] under [key].
     */
    fun <T : Any> asStateFlow(key: String, serializer: KSerializer<T>, initial: T): StateFlow<T> =
        asMutableStateFlow(key, serializer, initial).asStateFlow()

    fun <T : Any> asMutableStateFlow(
        key: String,
        serializer: KSerializer<T>,
        initial: T,
    ): MutableStateFlow<T> {
        val existing = entries.get()[key]
        // A stored value overrides initial. A decode failure propagates to the caller.
        val initialValue = if (existing == null || existing is JsonNull) {
            initial
        } else {
            json.decodeFromJsonElement(serializer, existing)
        }

        val flow = MutableStateFlow(initialValue)
        // Seeding makes the key visible at once; the collector below also rewrites it on every
        // emission.
        if (existing == null) {
            putEntry(key, json.encodeToJsonElement(serializer, flow.value))
        }

        activeWriteScope().launch {
            // StateFlow conflates, so rapid updates may be stored only as their latest value.
            // Several flows bound to one key overwrite each other.
            flow.collect { value -> putEntry(key, json.encodeToJsonElement(serializer, value)) }
        }
        return flow
    }

    fun <T> asMutableStateFlowNullable(
        key: String,
        serializer: KSerializer<T>,
        initial: T,
    ): MutableStateFlow<T> {
        val existing = entries.get()[key]
        val initialValue = if (existing == null || existing is JsonNull) {
            initial
        } else {
            json.decodeFromJsonElement(serializer, existing)
        }

        val flow = MutableStateFlow(initialValue)
        if (existing == null) {
            putEntry(
                key = key,
                element = if (flow.value == null) JsonNull else json.encodeToJsonElement(
                    serializer,
                    flow.value
                )
            )
        }

        activeWriteScope().launch {
            flow.collect { value ->
                putEntry(
                    key = key,
                    element = if (value == null) {
                        JsonNull
                    } else {
                        json.encodeToJsonElement(serializer, value)
                    }
                )
            }
        }
        return flow
    }

    /**
     * Binds a hot [StateFlow] under [key].
     */
    fun <T> asStateFlowNullable(key: String, serializer: KSerializer<T>, initial: T): StateFlow<T> =
        asMutableStateFlowNullable(key, serializer, initial).asStateFlow()

    /**
     * Returns true if [key] has a stored value.
     */
    fun contains(key: String): Boolean {
        val map = entries.get()
        // Keys holding JsonNull count as absent here, though keys() and snapshot() still list
        // them.
        return map.containsKey(key) && map[key] !is JsonNull
    }

    /**
     * Removes [key] from the store.
     */
    fun remove(key: String) {
        while (true) {
            val current = entries.get()
            if (entries.compareAndSet(current, current - key)) return
        }
    }

    /**
     * All keys currently present in the store.
     */
    fun keys(): Set<String> = entries.get().keys

    /**
     * Snapshot of the store's current entries.
     */
    fun snapshot(): Map<String, JsonElement> = entries.get()

    companion object {
        /** An empty in-memory store. */
        fun inMemory(json: Json = AppJson.json) = SeldaroSavedState(json)

        /** An in-memory store seeded from a [snapshot]. */
        fun from(snapshot: Map<String, JsonElement>, json: Json = AppJson.json) =
            SeldaroSavedState(json, snapshot)
    }
}
