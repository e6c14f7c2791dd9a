package com.seldaro.core.network.socket

/**
 * Pluggable persistence sink for the offline outbound queue.
 *
 * The concrete disk writer is handed to [OutboundSocketQueue] as a plain callback.
 *
 * The queue serializes its contents to a JSON string and hands it to [save]; the provider is
 * responsible for durable storage under [key]. Implementations must be safe to call from any thread
 * (the queue persists off the caller's thread on a background scope).
 */
fun interface QueuePersistenceProvider {

    /**
     * Persist [json] under [key]. A null [json] means "clear any stored value".
     *
     * @param key storage key
     * @param json serialized queue, or null to clear
     */
    fun save(key: String, json: String?)

    /**
     * None discards every save, so the queue remains memory-only until attachPersistence supplies
     * a real provider.
     */
    companion object {

        /** No-op provider used when no persistence layer is wired. */
        val None: QueuePersistenceProvider = QueuePersistenceProvider { _, _ -> }
    }
}
