package com.seldaro.ai.cli

/**
 * Everything a handler needs from a parsed command line.
 *
 * Options are looked up by name. Flags are false unless given, and an absent
 * option resolves through [optionOrDefault] to the [OptionSpec]'s declared default.
 *
 * List options collect every occurrence into [listOptions].
 */
public data class CommandInvocation(
    val spec: CommandSpec,
    val options: Map<String, String>,
    val listOptions: Map<String, List<String>> = emptyMap(),
    /** Positional arguments, in order. May be empty. */
    val args: List<String> = emptyList(),
    val globals: GlobalFlags = GlobalFlags(),
) {
    /** The value for [name], or null if absent. */
    public fun option(name: String): String? = options[name]

    /**
     * Resolve [name] to the value the user passed, else to the [spec]'s declared option default.
     * Returns null only when neither exists.
     */
    public fun optionOrDefault(name: String): String? =
        options[name] ?: spec.options.find { it.name == name }?.default

    /** Boolean flag. `"true"` → true. Anything else or absent → false. */
    public fun flag(name: String): Boolean = options[name] == "true"

    /** Integer option: the passed value, else the [spec]'s declared default, parsed as an int. */
    public fun intOption(name: String): Int? = optionOrDefault(name)?.toIntOrNull()

    /** All positional args joined with single spaces. */
    public fun joinedArgs(): String = args.joinToString(" ")
}
