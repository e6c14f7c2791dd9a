package com.seldaro.ai.cli

/**
 * Stable identifier for a command. Its string form is [value].
 */
@JvmInline
public value class CommandId(public val value: String) {

    /**
     * Returns the bare value, so templates print the id rather than the value-class form.
     */
    override fun toString(): String = value
}
