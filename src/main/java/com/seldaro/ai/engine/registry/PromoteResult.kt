package com.seldaro.ai.engine.registry

sealed interface PromoteResult {
    data class Registered(val record: LocalModelRecord) : PromoteResult

    /** The artifact was already in the registry. */
    data class AlreadyRegistered(val record: LocalModelRecord) : PromoteResult

    /**
     * code is a machine code such as those in RegistryCodes; message is human-readable.
     */
    data class Failed(val code: String, val message: String) : PromoteResult
}
