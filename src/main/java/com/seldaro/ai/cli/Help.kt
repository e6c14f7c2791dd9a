package com.seldaro.ai.cli

/** The two-column gap between a label and its description, and the document's right margin. */
private const val GAP = 2
private const val WIDTH = 100

/** Pads a label without a shorthand so it lines up with `-x, --name` labels. */
private const val NO_SHORTHAND_PAD = "    "

/**
 * Prefixes every table row and the USAGE line; rows() subtracts its length from WIDTH so indented
 * rows still end at the margin.
 */
private const val INDENT = "    "

/** Renders the root index when [spec] is null, otherwise the command's own page. */
fun renderHelp(spec: CommandSpec?): String =
    if (spec == null) renderRootHelp() else renderCommandHelp(spec)

/**
 * This `when` has no else branch, so a new HelpRequested subtype will not compile until it gets a
 * case here.
 */
fun renderHelp(target: ParseOutcome.HelpRequested): String = when (target) {
    ParseOutcome.HelpRequested.Root -> renderRootHelp()
    is ParseOutcome.HelpRequested.Group -> renderGroupHelp(target.group)
    is ParseOutcome.HelpRequested.Command -> renderCommandHelp(target.spec)
}

/** The index a bare `seldaro` or `seldaro --help` prints: every group, and the global flags once. */
private fun renderRootHelp(): String {
    val out = mutableListOf<String>()
    out += "seldaro — index, search and run agents over your codebase, from the shell"
    out += ""
    out += "USAGE"
    out += "${INDENT}seldaro <command> [options] [arguments]"
    out += ""
    out += "COMMANDS"
    val groups = commandGroups().map { it to groupSummary(it) }
    out += rows(groups, labelWidth(groups))
    out += ""
    out += "GLOBAL OPTIONS"
    val globals = GLOBAL_OPTIONS.map { optionLabel(it) to optionDescription(it) }
    out += rows(globals, labelWidth(globals))
    out += ""
    out += wrap(
        "Run 'seldaro <group> --help' to list a group's commands, or 'seldaro <command> --help' for one command's " +
            "options. Global options follow the command: 'seldaro status --json'.",
        WIDTH,
    )
    return out.joinToString("\n") + "\n"
}

/** Lists every command under [group]; falls back to the root index for an unknown group. */
fun renderGroupHelp(group: String): String {
    // Assumes every command path is non-empty; first() throws on an empty path.
    val children = COMMAND_TREE.filter { it.path.first() == group }
    if (children.isEmpty()) return renderRootHelp()
    val out = mutableListOf<String>()
    out += "USAGE"
    out += "${INDENT}seldaro $group <command> [options] [arguments]"
    out += ""
    out += "COMMANDS"
    val rows = children.map { leafLabel(it) to it.summary }
    out += rows(rows, labelWidth(rows))
    out += ""
    out += wrap("Run 'seldaro $group <command> --help' for one command's options.", WIDTH)
    return out.joinToString("\n") + "\n"
}

/**
 * The command's path without its group: a group page has already printed the prefix.
 * A single-element path falls back to that element.
 */
private fun leafLabel(spec: CommandSpec): String =
    spec.path.drop(1).joinToString(" ").ifEmpty { spec.path.first() }

/**
 * A group's one-line summary: the summary of the group's own entry if there is one,
 * otherwise the join of its commands' names.
 */
private fun groupSummary(group: String): String {
    val self = COMMAND_TREE.firstOrNull { it.path == listOf(group) }
    if (self != null) return self.summary
    // With entries ["index", "build"] and ["index", "clear"] and no ["index"] entry, the summary
    // is "build, clear".
    return COMMAND_TREE.filter { it.path.first() == group }
        .joinToString(", ") { it.path.drop(1).joinToString(" ") }
}

private fun renderCommandHelp(spec: CommandSpec): String {
    val out = mutableListOf<String>()
    out += "USAGE"
    out += "$INDENT${usageLine(spec)}"
    out += ""
    out += wrap(spec.summary, WIDTH)

    // One label column shared by OPTIONS and GLOBAL OPTIONS so both tables line up.
    val labelWidth = labelWidth(spec.options.map { optionLabel(it) to "" } + GLOBAL_OPTIONS.map { optionLabel(it) to "" })

    if (spec.options.isNotEmpty()) {
        out += ""
        out += "OPTIONS"
        val rows = spec.options.map { optionLabel(it) to optionDescription(it) }
        out += rows(rows, labelWidth)
    }
    out += ""
    out += "GLOBAL OPTIONS"
    val globals = GLOBAL_OPTIONS.map { optionLabel(it) to optionDescription(it) }
    out += rows(globals, labelWidth)
    if (spec.args.isNotEmpty()) {
        out += ""
        out += "ARGUMENTS"
        val argRows = spec.args.map { argLabel(it) to argDescription(it) }
        // Arguments size their own column rather than sharing the width of the option tables.
        out += rows(argRows, labelWidth(argRows))
    }
    if (spec.output == OutputMode.STREAMING) {
        out += ""
        out += "OUTPUT"
        out += wrap(
            "This command streams. Under --json the envelope stream is newline-delimited JSON — one envelope per " +
                "line: zero or more 'event' lines and then exactly one 'result' or 'error' line, so a reader can act " +
                "on each line instead of buffering the whole run. That stream is on stdout for every command except " +
                "`mcp serve --stdio`, where stdout is the MCP client's JSON-RPC transport and the envelopes move to " +
                "stderr. Progress for humans always goes to stderr.",
            WIDTH - INDENT.length,
        ).map { INDENT + it }
    }
    if (spec.mutating) {
        out += ""
        out += "NOTE"
        out += wrap(
            "This command changes state. When stdin is not interactive it refuses rather than blocking on a prompt " +
                "nothing will answer; pass --yes to confirm up front.",
            WIDTH - INDENT.length,
        ).map { INDENT + it }
    }
    return out.joinToString("\n") + "\n"
}

/** `seldaro <invocation>`, then the required options, `[options]` and the arguments. */
private fun usageLine(spec: CommandSpec): String {
    val parts = mutableListOf("seldaro", spec.invocation)
    // Required options show here and again in OPTIONS, where the description is marked
    // "(required)".
    spec.options.filter { it.required }.forEach { parts += "--${it.name} ${valueLabel(it)}" }
    parts += "[options]"
    spec.args.forEach { parts += argLabel(it) }
    return parts.joinToString(" ")
}

private fun optionLabel(option: OptionSpec): String {
    // NO_SHORTHAND_PAD is as long as "-x, ", so "--name" starts in the same column with or without
    // a shorthand.
    val head = if (option.shorthand != null) "-${option.shorthand}, --${option.name}" else NO_SHORTHAND_PAD + "--${option.name}"
    if (option.kind == OptionKind.FLAG) return head
    return "$head ${valueLabel(option)}"
}

private fun valueLabel(option: OptionSpec): String {
    // An explicit valueLabel wins over the default. LIST options get "..." appended either way,
    // e.g. "<value>...".
    val base = option.valueLabel ?: if (option.kind == OptionKind.INT) "<n>" else "<value>"
    return if (option.kind == OptionKind.LIST) "$base..." else base
}

private fun optionDescription(option: OptionSpec): String {
    val notes = mutableListOf<String>()
    if (option.required) notes += "required"
    if (option.kind == OptionKind.LIST) notes += "repeatable"
    if (option.default != null) notes += "default: ${option.default}"
    return if (notes.isEmpty()) option.help else "${option.help} (${notes.joinToString(", ")})"
}

private fun argLabel(arg: ArgSpec): String {
    val head = "<${arg.name}>" + if (arg.variadic) "..." else ""
    return if (arg.required) head else "[$head]"
}

private fun argDescription(arg: ArgSpec): String {
    val notes = mutableListOf<String>()
    if (!arg.required) notes += "optional"
    if (arg.variadic) notes += "takes the rest of the line"
    return if (notes.isEmpty()) arg.help else "${arg.help} (${notes.joinToString(", ")})"
}

private fun labelWidth(rows: List<Pair<String, String>>): Int =
    rows.maxOfOrNull { it.first.length } ?: 0

/** Aligns labels in a column and wraps every description against [WIDTH]. */
private fun rows(rows: List<Pair<String, String>>, labelWidth: Int): List<String> {
    // The 32-column floor keeps descriptions readable next to long labels, but then lines run past
    // WIDTH. For example, labelWidth 70 gives 100 - 4 - 70 - 2 = 24, which is raised to 32.
    val descWidth = maxOf(32, WIDTH - INDENT.length - labelWidth - GAP)
    // Continuation lines start in the column where the first description line starts.
    val continuation = INDENT + " ".repeat(labelWidth + GAP)
    val out = mutableListOf<String>()
    for ((label, desc) in rows) {
        val wrapped = wrap(desc, descWidth)
        // trimEnd drops the trailing gap when a description is empty, because wrap then returns
        // "".
        out += (INDENT + label.padEnd(labelWidth) + " ".repeat(GAP) + wrapped.first()).trimEnd()
        wrapped.drop(1).forEach { out += (continuation + it).trimEnd() }
    }
    return out
}

/** Greedy word wrap. Words are split on the space character only. */
private fun wrap(text: String, width: Int): List<String> {
    // Filtering out empty strings collapses runs of spaces. A word longer than width is never
    // split; it gets a line of its own and overflows.
    val words = text.split(' ').filter { it.isNotEmpty() }
    // Always returns at least one line, so callers can take first() safely.
    if (words.isEmpty()) return listOf("")
    val lines = mutableListOf<String>()
    var line = StringBuilder()
    for (word in words) {
        if (line.isEmpty()) {
            line.append(word)
        } else if (line.length + 1 + word.length <= width) {
            line.append(' ').append(word)
        } else {
            lines += line.toString()
            line = StringBuilder(word)
        }
    }
    lines += line.toString()
    return lines
}
