package com.seldaro.core.network.socket

/**
 * Pluggable loader for the offline outbound queue.
 *
 * Sibling of [QueuePersistenceProvider]: it reads the persisted outbound queue back from storage
 * using the same storage key the provider writes to, returning the serialized JSON, or null when
 * nothing is persisted yet.
 *
 * Invoked once at queue attach time to restore any messages that were pending when the process
 * last exited (or crashed), so they are flushed after the socket reconnects.
 */
fun interface QueuePersistenceLoader {

    /**
     * Load the serialized outbound queue previously written under [key].
     *
     * @param key storage key (the core never interprets it)
     * @return JSON string of the persisted queue, or null if none was stored.
     */
    fun load(key: String): String?

    companion object {

        /** No-op loader used when no persistence layer is wired. */
        val None: QueuePersistenceLoader = QueuePersistenceLoader { null }
    }
}
