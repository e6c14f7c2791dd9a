package com.seldaro.ai.training.spec

/**
 * The key-suggestion table: an unknown key at edit-distance ≤ 2 from a known
 * key → suggest.
 */
object SpecAliases {

    /** Known aliases: unknown key → canonical key (dotted path). */
    val MAP: Map<String, String> = linkedMapOf(
        "lr" to "learning_rate",
        "rank" to "r",
        "lora_r" to "r",
        "lora_alpha" to "alpha",
        "batch_size" to "per_device_batch_size",
        "grad_accum" to "gradient_accumulation_steps",
        "model" to "base_model",
        "base" to "base_model",
        "data" to "dataset.train",
        "train_file" to "dataset.train",
        "epochs_count" to "epochs",
        "max_length" to "max_seq_len",
        "seq_len" to "max_seq_len",
        "lora_dropout" to "dropout",
        "beta" to "method.preference.beta",
    )

    /** Maximum Levenshtein distance for a fuzzy suggestion. */
    const val MAX_DISTANCE = 2

    /**
     * Suggest a known key for [key] among [siblings] (the keys present at that
     * section): alias map first, else the nearest sibling by Levenshtein distance
     * ≤ [MAX_DISTANCE].
     */
    fun suggest(key: String, siblings: Collection<String>): String? {
        // An alias hit wins even when its canonical key is absent from siblings, and may return a
        // dotted path.
        MAP[key]?.let { return it }
        val needle = key.lowercase()
        var best: String? = null
        var bestD = Int.MAX_VALUE
        // Sorting settles ties: only a strictly smaller distance replaces best, so at equal
        // distance the alphabetically first sibling is kept.
        for (s in siblings.sorted()) {
            // Case-insensitive: a sibling differing from key only in case scores 0 and is
            // returned.
            val d = levenshtein(needle, s.lowercase())
            if (d <= MAX_DISTANCE && d < bestD) {
                best = s
                bestD = d
            }
        }
        return best
    }

    /**
     * Levenshtein distance by code points: each string is first split into its
     * Unicode code points (paired surrogates joined) and the DP runs over those.
     */
    fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        val ka = codePoints(a)
        val kb = codePoints(b)
        if (ka.isEmpty()) return kb.size
        if (kb.isEmpty()) return ka.size
        // Two rolling rows: prev holds row i-1 and cur is built from it, e.g. "lr" vs "r" gives 1.
        var prev = IntArray(kb.size + 1) { it }
        var cur = IntArray(kb.size + 1)
        for (i in 1..ka.size) {
            cur[0] = i
            for (j in 1..kb.size) {
                val cost = if (ka[i - 1] == kb[j - 1]) 0 else 1
                cur[j] = minOf(cur[j - 1] + 1, prev[j] + 1, prev[j - 1] + cost)
            }
            // After the last swap the finished row is in prev, which is why prev is returned.
            val tmp = prev; prev = cur; cur = tmp
        }
        return prev[kb.size]
    }

    /** Split a string into Unicode code points (surrogate pairs → one code point). */
    private fun codePoints(s: String): IntArray {
        val out = ArrayList<Int>(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A lone or out-of-order surrogate is kept as its own code unit rather than dropped.
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                val hi = c.code - 0xD800
                val lo = s[i + 1].code - 0xDC00
                // E.g. D83D DE00: hi 0x3D, lo 0x200, 0x10000 + 0xF400 + 0x200 = 0x1F600.
                out.add(0x10000 + (hi shl 10) + lo)
                i += 2
            } else {
                out.add(c.code)
                i++
            }
        }
        return out.toIntArray()
    }
}
