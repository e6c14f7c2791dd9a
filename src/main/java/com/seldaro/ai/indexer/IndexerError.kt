/*
 * Indexer exceptions; a missing directory carries its path into the message.
 */
package com.seldaro.ai.indexer

sealed class IndexerError : Exception() {
    data class DirectoryNotFound(val path: String) : IndexerError() {
        override val message: String get() = "Directory not found: $path"
    }
}
