/*
 * Result of removing a model by id: removed, with its location and whether user files were kept;
 * not found; or failed, with a code, message and any undeleted paths.
 */
package com.seldaro.ai.engine.registry

sealed interface RemoveResult {

    data class Removed(
        val id: String,
        val location: ModelLocation,
        val userFilesKept: Boolean,
    ) : RemoveResult

    data class NotFound(val id: String) : RemoveResult

    data class Failed(
        val id: String,
        val code: String,
        val message: String,
        /**
         * Paths that could not be deleted from disk.
         */
        val leftovers: List<String> = emptyList(),
    ) : RemoveResult
}
