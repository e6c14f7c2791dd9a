package com.seldaro.ai.cli

/**
 * One command in the catalog.
 *
 * [summary] is one line. [output] and [mutating] describe how the command behaves.
 */
public data class CommandSpec(
    val id: CommandId,
    /** Command path. Never empty. */
    val path: List<String>,
    val summary: String,
    val options: List<OptionSpec> = emptyList(),
    val args: List<ArgSpec> = emptyList(),
    val output: OutputMode = OutputMode.UNARY,
    val mutating: Boolean = false,
) {
    /** The path words separated by spaces. */
    public val invocation: String get() = path.joinToString(" ")

    /**
     * Runs at construction, so a bad catalog entry throws IllegalArgumentException at once.
     */
    init {
        require(path.isNotEmpty()) { "CommandSpec.path must not be empty" }
        // dropLast(1) exempts the last arg, so zero or one arg always passes.
        require(args.dropLast(1).none { it.variadic }) {
            "only the final arg of '$invocation' may be variadic"
        }
    }
}
