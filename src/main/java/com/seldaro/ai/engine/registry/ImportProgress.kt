/*
 * Models import progress as a closed set of states, where isTerminal is true only for Done and
 * Failed, so reaching Registered alone does not end the import.
 */
package com.seldaro.ai.engine.registry

/** End-to-end progress of the import pipeline. */
sealed interface ImportProgress {
    /** True once the import has finished, successfully or not. */
    fun isTerminal(): Boolean = this is Done || this is Failed

    data class Inspecting(val path: String) : ImportProgress
    /**
     * The file field defaults to null, so a byte count can be reported without naming a file;
     * Hashing uses the same shape.
     */
    data class Copying(val bytesDone: Long, val bytesTotal: Long, val file: String? = null) : ImportProgress
    data class Hashing(val bytesDone: Long, val bytesTotal: Long, val file: String? = null) : ImportProgress
    data object Promoting : ImportProgress
    data class Registered(val record: LocalModelRecord) : ImportProgress
    data class Done(val record: LocalModelRecord, val alreadyRegistered: Boolean = false) : ImportProgress
    data class Failed(
        val code: String,
        val message: String,
        val hint: String? = null,
        val details: Map<String, String> = emptyMap(),
    ) : ImportProgress
}
