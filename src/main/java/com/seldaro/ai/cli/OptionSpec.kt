package com.seldaro.ai.cli

/**
 * A declared flag or positional argument.
 *
 * @param shorthand  a single-dash short form (e.g. `'p'` for `-p`).
 * @param required   whether the option must be given; cannot be combined with [default].
 * @param default    the value used when the option is absent; not allowed for [OptionKind.FLAG].
 * @param valueLabel overrides the help placeholder.
 */
data class OptionSpec(
    val name: String,
    val kind: OptionKind,
    val help: String,
    val shorthand: Char? = null,
    val required: Boolean = false,
    val default: String? = null,
    val valueLabel: String? = null,
) {
    /**
     * Each check throws IllegalArgumentException at construction, so a spec breaking these rules
     * is never created.
     */
    init {
        require(name.isNotBlank()) { "OptionSpec.name must not be blank" }
        require(!(required && default != null)) {
            "--$name cannot be both required and defaulted"
        }
        // A FLAG takes no value, so there is nothing for a default to supply.
        require(!(kind == OptionKind.FLAG && default != null)) {
            "--$name is a FLAG and cannot carry a default"
        }
    }
}
