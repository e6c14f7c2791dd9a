package com.seldaro.ai.agent

/**
 * The model-serving finish_reason catalogue, and the one language for
 * describing what it means.
 *
 * Most finish_reasons are answers and are not in this catalogue. The few that
 * are mean that no model turn ran at all, so the run is not an empty answer.
 * It is a refusal: a sentence, with what to do about it.
 */
object ProviderRefusals {
    /**
     * The opening quote is part of the prefix, matching the "finish_reason '...'" wording that
     * describe emits, so a described refusal can be recovered from its own message.
     */
    private const val FINISH_REASON_PREFIX = "finish_reason '"

    /** Truncation budget for the provider's own words in a description. */
    const val TEXT_MAX = 400

    private data class Kind(val label: String, val remedy: String)

    /**
     * Insertion-ordered. Lookups use the lowercased finish_reason; any key
     * not present here is not a refusal.
     */
    private val kinds: Map<String, Kind> = mapOf(
        "error" to Kind(
            label = "no model could be served",
            remedy = "Check the id against `seldaro model list`, install it, or name a provider " +
                "that serves it with --provider <id>.",
        ),
        "auth_error" to Kind(
            label = "the provider rejected the credentials it has",
            remedy = "Fix the provider's API key, then re-run.",
        ),
        "policy_blocked" to Kind(
            label = "policy refused the request before it left the machine",
            remedy = "Ask an org admin, or name a permitted provider with --provider <id>.",
        ),
        "backend_unavailable" to Kind(
            label = "the provider was unreachable",
            remedy = "Re-run when the provider is reachable; `seldaro status` reports what " +
                "this machine can see.",
        ),
        "subscription_limit" to Kind(
            label = "the subscription limit was reached",
            remedy = "Name a BYO-key provider with --provider <id>, or raise the plan limit.",
        ),
    )

    /** In catalogue order. */
    val finishReasons: Set<String> get() = kinds.keys

    /**
     * Classify a finish_reason. [text] is the provider's own account,
     * trimmed and truncated for the description.
     *
     * Null for every reason outside the catalogue, and for a null
     * [finishReason].
     */
    fun classify(finishReason: String?, text: String): ProviderRefusal? {
        if (finishReason == null) {
            return null
        }
        // The lookup ignores case, but the refusal keeps the reason as given, so "AUTH_ERROR"
        // classifies as auth_error and is reported as "AUTH_ERROR".
        val k = kinds[finishReason.lowercase()] ?: return null
        return ProviderRefusal(
            finishReason = finishReason,
            label = k.label,
            remedy = k.remedy,
            providerText = truncate(text.trim()),
        )
    }

    /** The one refusal sentence. [providerId] is the serving provider's id. */
    fun describe(refusal: ProviderRefusal, providerId: String): String = buildString {
        append("No model answered: ${refusal.label}. ")
        append(
            "Provider '$providerId' ended the stream with finish_reason " +
                "'${refusal.finishReason}' and no model turn ran, so this run did nothing."
        )
        // providerText is already trimmed by classify, so a blank account leaves the sentence
        // ending after "did nothing.".
        refusal.providerText.takeIf { it.isNotBlank() }?.let { append(" Provider said: $it") }
    }

    /**
     * The refusal finish_reason an error message carries, or null.
     * Only a catalogue member counts: a message that quotes any other
     * finish_reason passes through as null.
     */
    fun finishReasonIn(message: String): String? {
        // Only the first occurrence is examined. If that quoted reason is not in the catalogue,
        // the result is null even if a later one is.
        val i = message.indexOf(FINISH_REASON_PREFIX)
        if (i < 0) {
            return null
        }
        val start = i + FINISH_REASON_PREFIX.length
        // An unclosed quote yields null. An empty quote yields "", which is not a catalogue key,
        // so it is also null.
        val end = message.indexOf('\'', start)
        if (end < 0) {
            return null
        }
        val timed = message.substring(start, end)
        // This returns the quoted text in its original case: "finish_reason 'Policy_Blocked'"
        // gives "Policy_Blocked", and "finish_reason 'stop'" gives null.
        return timed.takeIf { timed.lowercase() in kinds }
    }

    /** The catalogue remedy for a reason, null for an unknown reason. */
    fun remedyFor(finishReason: String): String? = kinds[finishReason.lowercase()]?.remedy

    /**
     * The catalogue label ("the provider rejected the credentials it has")
     * for a reason, null for an unknown reason.
     */
    fun labelFor(finishReason: String): String? = kinds[finishReason.lowercase()]?.label

    private fun truncate(text: String): String {
        if (text.length <= TEXT_MAX) {
            return text
        }
        // Never split a surrogate pair.
        val cut = if (text[TEXT_MAX - 1].isHighSurrogate()) {
            TEXT_MAX - 1
        } else {
            TEXT_MAX
        }
        return text.substring(0, cut)
    }
}
