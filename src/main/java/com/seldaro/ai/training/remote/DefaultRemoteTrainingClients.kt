/*
 * Lazily builds and caches a training controller and a chat client for each target, both built
 * around one shared credential bootstrap. Both forTarget entry points resolve through entry, which
 * keeps an immutable map in a MutableStateFlow and inserts with a compare-and-set retry loop
 * rather than locks.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.training.TrainingTarget
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * Registry: one [RemoteTrainingController] + [RemoteChatClient] per
 * target, both sharing that target's credential bootstrap. Entries are keyed
 * name+endpoint, so re-pointing a target yields a fresh one.
 */
class DefaultRemoteTrainingClients(
    private val http: HttpClient,
    private val credentials: CredentialStorage,
    private val clientId: String = "seldaro-desktop-remote",
    private val options: RemoteTrainingOptions = RemoteTrainingOptions(),
) : RemoteTrainingClients {

    private data class Key(val name: String, val endpoint: String)
    private class Entry(val controller: RemoteTrainingController, val chat: RemoteChatClient)

    /**
     * Entries are only ever added, so the map grows with each distinct name and endpoint pair.
     */
    private val entries = MutableStateFlow<Map<Key, Entry>>(emptyMap())

    override fun forTarget(target: TrainingTarget): RemoteTrainingController =
        entry(target).controller

    /** Chat-plane view of the same per-target caches. */
    val chatClients: RemoteChatClients = object : RemoteChatClients {
        override fun forTarget(target: TrainingTarget): RemoteChatClient =
            entry(target).chat
    }

    /**
     * Get-or-create: under contention several callers may each run create, but only the one whose
     * instance lands in the map returns it; the rest loop and return the winner's.
     */
    private fun entry(target: TrainingTarget): Entry {
        val key = Key(target.name, target.endpoint)
        while (true) {
            val current = entries.value[key]
            if (current != null) return current
            val created = create(target)
            val updated = entries.updateAndGet { map ->
                if (map[key] != null) map else map + (key to created)
            }
            // Identity, not equality, proves that this caller's insert won.
            if (updated[key] === created) return created
            // A concurrent caller inserted first; use theirs on the next pass.
        }
    }

    /**
     * Credential reads and writes are handed to the injected storage through lambdas.
     */
    private fun create(target: TrainingTarget): Entry {
        val bootstrap = RemoteCredentialBootstrap(
            target.endpoint,
            clientId,
            { key -> credentials.get(key) },
            { key, value -> credentials.set(key, value) },
            http,
            target.credentialKey,
        )
        return Entry(
            controller = RemoteTrainingController(target.endpoint, bootstrap, http, options),
            chat = RemoteChatClient(target.endpoint, bootstrap, http),
        )
    }
}
