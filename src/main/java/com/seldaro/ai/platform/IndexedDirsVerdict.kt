/*
 * A path check either yields the normalized path or a refusal reason.
 */
package com.seldaro.ai.platform

/** Result of [validateIndexedDirsPath]. */
sealed class IndexedDirsVerdict {
    data class Allowed(val normalizedPath: String) : IndexedDirsVerdict()

    data class Refused(val reason: String) : IndexedDirsVerdict()
}
