/*
 * Same deletion as deletePartFile, returning whether File.delete removed it.
 */
package com.seldaro.ai.engine

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deletePartFileResult(partFile: File): Boolean =
    partFile.delete()
