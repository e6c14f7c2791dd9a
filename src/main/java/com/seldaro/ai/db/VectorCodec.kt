package com.seldaro.ai.db

// Converts float arrays to and from a tightly-packed little-endian float32 BLOB.
object VectorCodec {

    /**
     * Encode [vector] into the little-endian float32 BLOB layout.
     * Allocates a fresh [ByteArray] of size `vector.size * 4`.
     */
    fun encode(vector: FloatArray): ByteArray {
        val out = ByteArray(vector.size * 4)
        for (i in vector.indices) {
            // Raw bits keep NaN payloads rather than collapsing them to one canonical NaN.
            val raw = java.lang.Float.floatToRawIntBits(vector[i])
            val base = i * 4
            // Lowest byte first: 1.0f (bits 0x3F800000) is stored as 00 00 80 3F.
            out[base]     = (raw         and 0xFF).toByte()
            out[base + 1] = (raw ushr  8 and 0xFF).toByte()
            out[base + 2] = (raw ushr 16 and 0xFF).toByte()
            out[base + 3] = (raw ushr 24 and 0xFF).toByte()
        }
        return out
    }

    /**
     * Decode a stored BLOB back into a [FloatArray].
     */
    fun decode(bytes: ByteArray): FloatArray {
        // A trailing partial float is rejected; an empty BLOB decodes to an empty array.
        require(bytes.size % 4 == 0) {
            "Vector BLOB length ${bytes.size} is not a multiple of 4"
        }
        val out = FloatArray(bytes.size / 4)
        for (i in out.indices) {
            val base = i * 4
            // Masking with 0xFF stops sign extension of negative bytes from corrupting higher
            // bits.
            val raw = (bytes[base].toInt()     and 0xFF) or
                      ((bytes[base + 1].toInt() and 0xFF) shl 8) or
                      ((bytes[base + 2].toInt() and 0xFF) shl 16) or
                      ((bytes[base + 3].toInt() and 0xFF) shl 24)
            out[i] = java.lang.Float.intBitsToFloat(raw)
        }
        return out
    }

    /**
     * Cosine similarity between [query] and the vector encoded as [encoded]
     * (the row's BLOB). Decodes on the fly without materialising a
     * FloatArray. Returns 0.0 for length mismatch or zero norms.
     */
    fun cosineAgainstEncoded(query: FloatArray, encoded: ByteArray): Double {
        // Any length mismatch, including a malformed BLOB, scores 0.0 instead of throwing.
        if (encoded.size != query.size * 4) return 0.0
        var dot = 0.0
        var qn = 0.0
        var vn = 0.0
        for (i in query.indices) {
            val base = i * 4
            val raw = (encoded[base].toInt()     and 0xFF) or
                      ((encoded[base + 1].toInt() and 0xFF) shl 8) or
                      ((encoded[base + 2].toInt() and 0xFF) shl 16) or
                      ((encoded[base + 3].toInt() and 0xFF) shl 24)
            val v = java.lang.Float.intBitsToFloat(raw).toDouble()
            val q = query[i].toDouble()
            dot += q * v
            qn  += q * q
            vn  += v * v
        }
        // A zero vector would otherwise divide by zero and yield NaN.
        if (qn == 0.0 || vn == 0.0) return 0.0
        return dot / (kotlin.math.sqrt(qn) * kotlin.math.sqrt(vn))
    }
}
