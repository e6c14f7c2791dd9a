package com.seldaro.ai.ai.catalog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Matches the `-00001-of-00003.gguf` suffix of a split GGUF shard. */
private val SPLIT_SHARD = Regex("-\\d{5}-of-\\d{5}\\.gguf$", RegexOption.IGNORE_CASE)

/**
 * Whether a repo's `gated` field marks it as gated: either a boolean, or one
 * of the gate modes `auto` / `manual`. Anything that is not a primitive is
 * treated as not gated.
 */
internal fun JsonElement.isGated(): Boolean {
    val primitive = runCatching { jsonPrimitive }.getOrNull() ?: return false
    primitive.booleanOrNull?.let { return it }
    return primitive.contentOrNull?.lowercase() in setOf("auto", "manual")
}

private fun String.isHexOfLength(n: Int): Boolean =
    length == n && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

fun String.isHex64(): Boolean = isHexOfLength(64)

fun String.isHex40(): Boolean = isHexOfLength(40)

fun String.isSplitShard(): Boolean = SPLIT_SHARD.containsMatchIn(this)

/** The last quantization token (e.g. `q4_k_m`) in [path], lower-cased, or null. */
fun quantOf(path: String): String? =
    Regex("\\bq\\d+[a-z0-9_]*", RegexOption.IGNORE_CASE).findAll(path).lastOrNull()?.value?.lowercase()

/**
 * Index of the candidate to preselect: the first `q4_k_m` file, else the first
 * `q4` file, else the first candidate.
 */
fun recommendedIndexOf(candidates: List<ResolvedDownload>): Int {
    if (candidates.isEmpty()) return 0
    val preferred = candidates.indexOfFirst { it.filePath.contains("q4_k_m", ignoreCase = true) }
    if (preferred >= 0) return preferred
    val anyQ4 = candidates.indexOfFirst { it.filePath.contains("q4", ignoreCase = true) }
    if (anyQ4 >= 0) return anyQ4
    return 0
}

/**
 * Rough RAM estimate for a weight file: size in GiB times 1.2 plus 1 GB of
 * overhead, truncated to one decimal place.
 */
fun estimateMinRamGB(sizeBytes: Long): Double {
    if (sizeBytes <= 0L) return 0.0
    return ((sizeBytes / 1_073_741_824.0 * 1.2 + 1.0) * 10.0).toLong() / 10.0
}
