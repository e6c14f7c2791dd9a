package com.seldaro.ai.platform

/**
 * Returns the free-byte count for a filesystem. The platform layer only supplies the number;
 * callers decide what to do with it.
 */
fun interface DiskSpaceProbe {
    /**
     * Free bytes on the filesystem that backs [path], or `null` when the platform can't provide
     * a signal.
     */
    fun freeBytesAt(path: String): Long?

    companion object {
        /** Real implementation — delegates to the platform `actual` of [freeDiskSpaceBytes]. */
        val Platform: DiskSpaceProbe = DiskSpaceProbe { path -> freeDiskSpaceBytes(path) }

        /** Null stub for tests and environments that have no filesystem to probe. */
        val Unavailable: DiskSpaceProbe = DiskSpaceProbe { null }
    }
}
