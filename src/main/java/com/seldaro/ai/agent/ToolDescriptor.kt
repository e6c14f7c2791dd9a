package com.seldaro.ai.agent

/**
 * A classified tool.
 *
 * [capabilities] is what the capability extractor inferred (or the operator
 * supplied). [declaredAnnotations] is what the provider *said*.
 */
data class ToolDescriptor(
    /** Name as exposed to the model. */
    val name: String,
    val provider: ToolProviderIdentity,
    val capabilities: Set<Capability>,
    /** Which arguments carry paths. */
    val pathArgs: Set<String> = emptySet(),
    val declaredAnnotations: DeclaredToolAnnotations = DeclaredToolAnnotations(),
    /** Stable hash of the tool's arg shape at classification time. */
    val schemaHash: String = "",
) {
    /** Whether this tool is flagged as opaque. */
    fun isOpaque(): Boolean = Capability.OPAQUE in capabilities
}
