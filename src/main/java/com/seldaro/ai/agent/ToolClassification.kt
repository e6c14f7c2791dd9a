package com.seldaro.ai.agent

/**
 * Formal classification of a tool's semantic behaviour.
 *
 * `kind` is the EXCLUSIVE semantic bucket (ReadOnly | Destructive | Idempotent).
 * The [openWorld] flag is an ORTHOGONAL capability dimension — a tool may be ReadOnly AND openWorld
 * (e.g. free-form web fetch).
 */
data class ToolClassification(
    val kind: ToolKind = ToolKind.ReadOnly,
    /** True when the tool touches the external world (orthogonal; a ReadOnly tool may still be openWorld). */
    val openWorld: Boolean = false,
) {
    /**
     * Since kind is exclusive, exactly one of these three is true; openWorld is not reflected in
     * them.
     */
    val isReadOnly: Boolean get() = kind == ToolKind.ReadOnly
    val isDestructive: Boolean get() = kind == ToolKind.Destructive
    val isIdempotent: Boolean get() = kind == ToolKind.Idempotent

    companion object {
        /**
         * Data-class equality means ToolClassification() equals ReadOnly. OpenWorld is the only
         * preset with openWorld set.
         */
        val ReadOnly = ToolClassification(kind = ToolKind.ReadOnly, openWorld = false)
        val Destructive = ToolClassification(kind = ToolKind.Destructive, openWorld = false)
        val Idempotent = ToolClassification(kind = ToolKind.Idempotent, openWorld = false)
        /** ReadOnly + openWorld (e.g. free-form fetch). */
        val OpenWorld = ToolClassification(kind = ToolKind.ReadOnly, openWorld = true)
    }
}
