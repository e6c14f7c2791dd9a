package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-conversation taint tracker.
 *
 * `Untrusted` content that enters context marks the conversation as tainted; it stays tainted,
 * and the providers that caused the taint are recorded.
 */
class ConversationTaintTracker : TaintTracker {
    private val _tainted = MutableStateFlow(false)
    val tainted: StateFlow<Boolean> get() = _tainted.asStateFlow()

    private val _sources = MutableStateFlow<Set<String>>(emptySet())
    /** Audit trail of which providers caused the current taint. */
    val sources: StateFlow<Set<String>> get() = _sources.asStateFlow()

    override val isTainted: Boolean get() = _tainted.value

    /**
     * Taint only rises: nothing here resets it, and a repeated provider id adds nothing new to the
     * set.
     */
    override fun markTainted(providerId: String) {
        _tainted.value = true
        _sources.update { it + providerId }
    }

    fun observe(provenance: ContentProvenance, providerId: String) {
        // Any provenance other than Untrusted leaves both flows unchanged.
        if (provenance == ContentProvenance.Untrusted) markTainted(providerId)
    }
}
