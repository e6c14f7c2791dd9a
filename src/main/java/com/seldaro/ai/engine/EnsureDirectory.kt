/*
 * True when the directory exists afterwards, whether created or already present.
 */
package com.seldaro.ai.engine

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.ensureDirectory(destDir: File): Boolean =
    destDir.mkdirs() || destDir.isDirectory
