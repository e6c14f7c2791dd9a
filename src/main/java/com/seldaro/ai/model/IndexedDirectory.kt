/*
 * Holds one indexed directory's path, name, last index time, file count and optional bookmark
 * bytes. Equality is written out so that the ByteArray field, which data-class equality would
 * compare by reference, is left out.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

data class IndexedDirectory(
    override val id: Long = 0,
    override val path: String,
    override val name: String,
    override val lastIndexed: Instant? = null,
    override val fileCount: Int = 0,
    override val bookmark: ByteArray? = null
) : DirectoryEntity {
    /**
     * Every field but the bookmark bytes decides equality; hashing path alone stays consistent
     * with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IndexedDirectory) return false
        return id == other.id && path == other.path && name == other.name &&
            lastIndexed == other.lastIndexed && fileCount == other.fileCount
    }

    /**
     * Directories that differ only in id, name or count share a hash here, which equality allows.
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }
}
