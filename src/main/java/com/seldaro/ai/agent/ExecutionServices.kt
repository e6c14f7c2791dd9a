package com.seldaro.ai.agent

import com.seldaro.ai.mcp.outbound.UntrustedFraming
import com.seldaro.ai.platform.FileSystem

/**
 * All fields default, so ExecutionServices() runs with every optional service off. A null port
 * disables only its own feature. agentExecutionEnabled is called on each read rather than captured
 * once, so toggling it takes effect without rebuilding this object. copy() can swap one service,
 * such as a fixed untrustedNonce.
 */
data class ExecutionServices(
    /** Hook pipeline for the agent loop; `null` when none is wired. */
    val hookRegistry: HookRegistry? = null,
    /** Verifier for staged writes; `null` when none is wired. */
    val selfVerifier: SelfVerifier? = null,
    val verifyFs: FileSystem? = null,
    val stagedReader: (suspend (path: String) -> String?)? = null,
    val emitVerifyMessage: (suspend (toolCallId: String, text: String) -> Unit)? = null,
    val approval: ApprovalPort? = null,
    val audit: ToolAuditSink? = null,
    val taint: TaintTracker? = null,
    /** Descriptor map keyed by exact tool name. */
    val descriptors: Map<String, ToolDescriptor> = emptyMap(),
    val extraTrustedDirs: List<String> = emptyList(),
    val jailRoots: List<String> = UNJAILED,
    val readFingerprints: ReadContentFingerprints? = null,
    /** Persistent approval grant store; `null` when none is wired. */
    val grants: ApprovalGrantStore? = null,
    /** Per-session outbound prompt meter; `null` when none is wired. */
    val promptMeter: SessionPromptMeter? = null,
    /** Live read of whether agent execution is enabled; defaults to always enabled. */
    val agentExecutionEnabled: () -> Boolean = { true },
    /** Nonce source for framing untrusted tool output; defaults to [UntrustedFraming.newNonce]. */
    val untrustedNonce: () -> String = UntrustedFraming::newNonce,
)
