package com.seldaro.ai.cli

/**
 * Version of the [CliEnvelope] wire format.
 */
object CliEnvelopeSchema {
    /**
     * Every envelope takes this value through its schema field unless one is given explicitly.
     */
    const val SCHEMA_VERSION: Int = 1
}
