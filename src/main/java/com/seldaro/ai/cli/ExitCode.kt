package com.seldaro.ai.cli

/** Process exit codes. */
object ExitCode {
    /** Command succeeded. */
    const val OK = 0

    /** Any failure not covered by a more specific code. */
    const val FAILURE = 1

    /** The input parsed and ran but failed verification. */
    const val VERIFICATION_FAILED = 2

    /** The agent ran and reported failure. */
    const val AGENT_ERROR = 3

    /** A command that needs the engine was run but the user is not signed in. */
    const val NOT_AUTHENTICATED = 4

    /** The requested operation/action is not supported by this build. */
    const val UNSUPPORTED = 5

    /** The user interrupted a streaming command. */
    const val INTERRUPTED = 6

    /** Bad invocation / unrecognised argument (sysexits EX_USAGE). */
    const val BAD_USAGE = 64
}
