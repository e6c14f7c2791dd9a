package com.seldaro.ai.agent

/**
 * Answers a job run's approval prompts from its [JobGrant].
 *
 * A prompt whose capabilities all lie inside a valid, unexpired grant is allowed. Otherwise it is
 * denied with a reason starting with [FATAL_PREFIX], and the refused capabilities are recorded.
 * With no grant, or an expired one, every prompt is denied.
 */
class JobGrantApprovalPort(
    private val grant: JobGrant?,
    private val now: () -> Long,
) : ApprovalPort {

    /** Whether any capability was denied for lacking the grant. */
    var hasFatalDenial: Boolean = false
        private set

    /** The denied capabilities, in the order they were first refused. */
    private val denied = linkedSetOf<Capability>()

    /** The capabilities this port refused. Never contains anything that was Allowed. */
    val deniedCapabilities: Set<Capability>
        get() = denied.toSet()

    override suspend fun request(prompt: ToolGate.Prompt): ApprovalAnswer {
        // now() is read on every prompt rather than once at construction, so a grant that expires
        // mid-run denies from the next prompt on.
        val effective = grant?.takeIf { !it.isExpired(now()) }

        if (effective == null) {
            hasFatalDenial = true
            denied += prompt.capabilities
            return ApprovalAnswer.Deny(
                "$FATAL_PREFIX '${prompt.toolName}' needs approval and this run carries no valid job grant. " +
                    "Re-trigger the job so the server mints one, or run the agent interactively.",
            )
        }

        // A prompt needing {A, B} against grants {A} gives outside = {B}. Under a valid grant, a
        // prompt with no capabilities is always allowed.
        val outside = prompt.capabilities - effective.grants
        if (outside.isNotEmpty()) {
            // The flag is never reset, so one denial marks the whole run even if later prompts are
            // allowed.
            hasFatalDenial = true
            // Only the missing capabilities are recorded, never the ones the grant covers.
            denied += outside
            return ApprovalAnswer.Deny(
                "$FATAL_PREFIX '${prompt.toolName}' needs ${outside.joinToString { it.name }}, which job grant " +
                    "${effective.tokenId} does not carry (granted: ${effective.grants.joinToString { it.name }.ifEmpty { "nothing" }}). " +
                    "This will not succeed on retry — widen the trigger's grant instead.",
            )
        }

        return ApprovalAnswer.Allow
    }

    companion object {
        /** Prefix present on every denial reason this port produces. */
        const val FATAL_PREFIX = "Ungranted capability:"
    }
}
