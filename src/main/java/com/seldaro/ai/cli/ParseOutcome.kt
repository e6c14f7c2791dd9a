package com.seldaro.ai.cli

/**
 * The result of parsing an argument vector.
 *
 * Sealed so callers branch exhaustively — help is a first-class outcome.
 */
sealed interface ParseOutcome {

    /** A resolved command. */
    data class Success(val invocation: CommandInvocation) : ParseOutcome

    /**
     * Help was requested. Carries enough to tell which help block applies.
     */
    sealed interface HelpRequested : ParseOutcome {
        /** Top-level help. */
        data object Root : HelpRequested

        /** A group's help. */
        data class Group(val group: String) : HelpRequested

        /** A single command's help. */
        data class Command(val spec: CommandSpec) : HelpRequested
    }

    /** Parsing could not proceed. */
    data class Failure(val error: CliError) : ParseOutcome
}
