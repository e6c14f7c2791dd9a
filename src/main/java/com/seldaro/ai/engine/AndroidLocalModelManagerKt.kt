@file:JvmName("AndroidLocalModelManagerKt")

package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry

/**
 * Maps a catalog entry to the `ModelEntry` shape.
 */
internal fun ModelCatalogEntry.toModelEntry(): ModelEntry = ModelEntry(
    id = id,
    version = "catalog",
    sizeBytes = sizeBytes,
    minRamGB = minRamGB,
    minMacOS = "13.0",
    computeUnits = listOf("cpu"),
    capabilities = buildList {
        // Capability strings follow a fixed order: chat, code, tools. toolUse maps to "tools".
        if (capabilities.chat) add("chat")
        if (capabilities.code) add("code")
        if (capabilities.toolUse) add("tools")
    },
    sha256 = sha256,
    downloadUrl = downloadUrls.firstOrNull().orEmpty(),
)

/**
 * 1 shl 18 = 262,144 bytes (256 KiB).
 */
private const val COPY_BUFFER_BYTES: Int = 1 shl 18

/**
 * 250 ms caps progress at four updates per second.
 */
private const val PROGRESS_INTERVAL_MS: Long = 250L

/**
 * This adds 10% headroom, so 2,000 MB × 1.1 = 2,200 MB.
 */
private const val DISK_HEADROOM_FACTOR: Double = 1.1

private const val TAG: String = "AndroidLocalModelManager"

/** Length of the displayed catalog-version label (first N hex chars of SHA). */
private const val VERSION_LABEL_LENGTH: Int = 12

// Well-known file names the installer writes inside the model directory.
private const val WEIGHT_BASENAME: String = "model"

private const val VERSION_FILE: String = "version.json"
