package com.seldaro.ai.engine

/**
 * Pure resource arithmetic for install-time guardrails.
 *
 * The install dialog must decide two things *before* a download starts:
 *  1. **Refuse** — the download plus working room will not fit in the disk that
 *     holds the model store, so an install would die part-way.
 *  2. **Warn** — the device is materially below the model's stated RAM
 *     recommendation; it will still install and run, just slowly or with swapping.
 *
 * This type does the math with no IO and no platform dependency, so it is
 * unit-testable.
 */
object ModelResourcePolicy {

    /**
     * Free-disk headroom demanded on top of the model's raw weights (512 MB).
     */
    const val DISK_HEADROOM_BYTES: Long = 512L * 1024 * 1024

    /**
     * Evaluates an install of a model weighing [requiredBytes] (the catalog file
     * size) that needs [minRamGB] of RAM, on a device with [freeDiskBytes] free in
     * the model store and [totalRamBytes] of physical memory. Either measurement
     * may be `null` when the platform cannot report it; an unknown measurement
     * never produces a refusal or a warning on that axis.
     */
    fun check(
        label: String,
        requiredBytes: Long,
        minRamGB: Double,
        freeDiskBytes: Long?,
        totalRamBytes: Long?,
    ): ModelResourceVerdict {
        // The headroom is part of the threshold. For example, 2 GB of weights needs 2.5 GB free,
        // and free space exactly equal to that passes.
        val needed = requiredBytes + DISK_HEADROOM_BYTES
        // A null free-disk reading skips the refusal. An unmeasurable disk never blocks an
        // install.
        val refusal = if (freeDiskBytes != null && freeDiskBytes < needed) {
            "Not enough disk space for $label. It needs " +
                "${formatBytes(requiredBytes)} of weights plus ${formatBytes(DISK_HEADROOM_BYTES)} " +
                "of working room (${formatBytes(needed)} total), but only " +
                "${formatBytes(freeDiskBytes)} is free where models are stored. " +
                "Free up ${formatBytes(needed - freeDiskBytes)} and retry."
        } else {
            null
        }

        // A refusal already says it won't fit; a RAM warning on top would be noise.
        val warning = if (refusal == null &&
            totalRamBytes != null &&
            minRamGB > 0 &&
            totalRamBytes < (minRamGB * 1024.0 * 1024.0 * 1024.0).toLong()
        ) {
            "$label wants ${formatGb(minRamGB)} of RAM and this machine has " +
                "${formatBytes(totalRamBytes)}. It will still install and run, " +
                "but expect swapping and slow first tokens."
        } else {
            null
        }

        return ModelResourceVerdict(refusal = refusal, warning = warning)
    }

    /** Human-readable byte count (GB with one decimal, else MB). */
    fun formatBytes(bytes: Long): String {
        // Zero and negative counts both render as "0 MB" rather than a negative figure.
        if (bytes <= 0) return "0 MB"
        val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        // The result truncates rather than rounds. For example, 1,610,612,736 bytes shows as "1.5
        // GB", and anything under 1 GB falls back to whole MB, such as "1000 MB".
        return if (gb >= 1.0) {
            // Truncates to one decimal without String.format.
            val tenths = (gb * 10).toLong()
            "${tenths / 10}.${tenths % 10} GB"
        } else {
            "${bytes / (1024L * 1024L)} MB"
        }
    }

    /** Formats a GB figure (already fractional) without another byte conversion. */
    fun formatGb(gb: Double): String {
        val whole = gb.toLong()
        // Whole figures drop the decimal, so 8.0 gives "8 GB". Fractions truncate, so 7.56 gives
        // "7.5 GB".
        return if (gb == whole.toDouble()) {
            "$whole GB"
        } else {
            val tenths = (gb * 10).toLong()
            "${tenths / 10}.${tenths % 10} GB"
        }
    }
}
