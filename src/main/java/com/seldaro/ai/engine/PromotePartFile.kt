/*
 * Deletes any old weight file first, then returns whether the part file's rename succeeded.
 */
package com.seldaro.ai.engine

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.promotePartFile(weightFile: File, partFile: File): Boolean {
    weightFile.delete()
    return partFile.renameTo(weightFile)
}
