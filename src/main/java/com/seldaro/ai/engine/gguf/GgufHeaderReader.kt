package com.seldaro.ai.engine.gguf

/**
 * Reads a GGUF model header — version 2/3, little-endian — and nothing else.
 *
 * The metadata section and the tensor descriptors are walked. The first tensor
 * *data* byte is never read: the tensor section is walked only to learn each
 * tensor's size, which the header already declares.
 *
 * It is hardened for hostile input by construction:
 *  - the header is walked over a **streamed sliding window** (a fixed scratch
 *    buffer, however long the file) rather than materialised whole;
 *  - every declared count, length and array is checked against a [GgufLimits]
 *    cap *before* anything is allocated or the cursor advances;
 *  - arithmetic on untrusted values is checked instead of overflowing;
 *  - any inconsistency — wrong magic, unsupported version, a value that reads past
 *    the header cap or runs off the end of the source, an unknown type code — is a
 *    clean [GgufRejectionCode], never a [Rejection] escaping [read].
 */
object GgufHeaderReader {

    // -------------------------------------------------------------------------
    // Public entry point
    // -------------------------------------------------------------------------

    /**
     * Read only the header from [source]. The header is walked over a streamed
     * sliding window, and the tensor *data* is never read.
     *
     * This only borrows [source] for random access and does **not** close it.
     */
    fun read(
        source: ByteSource,
        limits: GgufLimits = GgufLimits(),
    ): GgufReadResult {
        // Created outside the try so the catch can still report c.pos as the failing offset.
        val c = Cursor(source, limits)
        return try {
            GgufReadResult.Parsed(parse(c, limits))
        } catch (e: Rejection) {
            // The catch clauses are ordered: Rejection is an Exception, so it must be caught
            // before the general clause below turns it into IO_ERROR.
            GgufReadResult.Rejected(e.code, e.message ?: e.code.wire, e.offset)
        } catch (e: Exception) {
            // Any unexpected exception from the source becomes a clean rejection.
            GgufReadResult.Rejected(
                GgufRejectionCode.IO_ERROR,
                "Could not read the file: ${e.message ?: e::class.simpleName}",
                c.pos,
            )
        }
    }

    // -------------------------------------------------------------------------
    // Parse
    // -------------------------------------------------------------------------

    private fun parse(c: Cursor, limits: GgufLimits): GgufHeader {
        // Checked before reading so that a short file is reported as NOT_GGUF, not TRUNCATED.
        if (c.src.size < MAGIC.size) {
            throw Rejection(GgufRejectionCode.NOT_GGUF, "The file is ${c.src.size} bytes — too short to be GGUF.", 0)
        }
        val magic = c.bytes(MAGIC.size.toLong())
        if (!magic.contentEquals(MAGIC)) {
            throw Rejection(GgufRejectionCode.NOT_GGUF, "Not a GGUF file: it does not start with the 'GGUF' magic bytes.", 0)
        }

        // Each offset is taken before its field is read, so a rejection points at the start of
        // that field.
        val versionOffset = c.pos
        val version = c.u32()
        when (version) {
            2L, 3L -> Unit
            1L -> throw Rejection(
                GgufRejectionCode.UNSUPPORTED_VERSION,
                "GGUF v1 predates the format current llama.cpp loads; re-convert the model.",
                versionOffset,
            )
            else ->
                if (version == BIG_ENDIAN_V2 || version == BIG_ENDIAN_V3) {
                    throw Rejection(
                        GgufRejectionCode.UNSUPPORTED_VERSION,
                        "This is a big-endian GGUF; only little-endian files are supported.",
                        versionOffset,
                    )
                } else {
                    throw Rejection(
                        GgufRejectionCode.UNSUPPORTED_VERSION,
                        "Unsupported GGUF version $version (supported: 2, 3).",
                        versionOffset,
                    )
                }
        }

        val tensorCountOffset = c.pos
        val tensorCount = c.u64()
        // A u64 is held in a signed Long, so any count of 2^63 or more reads as negative. The < 0
        // test rejects those huge counts instead of letting them slip under the cap.
        if (tensorCount < 0 || tensorCount > limits.maxTensorCount) {
            throw Rejection(
                GgufRejectionCode.TENSOR_COUNT_TOO_LARGE,
                "The header declares ${unsignedText(tensorCount)} tensors; the limit is ${limits.maxTensorCount}.",
                tensorCountOffset,
            )
        }
        val kvCountOffset = c.pos
        val kvCount = c.u64()
        if (kvCount < 0 || kvCount > limits.maxKvCount) {
            throw Rejection(
                GgufRejectionCode.KV_COUNT_TOO_LARGE,
                "The header declares ${unsignedText(kvCount)} metadata keys; the limit is ${limits.maxKvCount}.",
                kvCountOffset,
            )
        }

        val acc = Accumulator()
        val seenKeys = HashSet<String>()

        // Metadata
        var m = 0L
        while (m < kvCount) {
            val keyOffset = c.pos
            val key = c.string(limits.maxKeyBytes, "metadata key")
            // Duplicate keys are rejected. Otherwise a later value would silently overwrite an
            // earlier one in the accumulator.
            if (!seenKeys.add(key)) {
                throw Rejection(GgufRejectionCode.MALFORMED, "Duplicate metadata key '$key'.", keyOffset)
            }
            val typeOffset = c.pos
            readValue(c, key, c.u32(), typeOffset, acc)
            m++
        }

        // Tensor descriptors — sizes only; tensor data is never read.
        var totalParameters = 0L
        var t = 0L
        while (t < tensorCount) {
            val descOffset = c.pos
            c.skipString(limits.maxKeyBytes, "tensor name")
            val ndims = c.u32()
            // This range also bounds the dimension loop below to at most 4 reads.
            if (ndims !in 1L..MAX_TENSOR_DIMS) {
                throw Rejection(
                    GgufRejectionCode.MALFORMED,
                    "Tensor #$t declares $ndims dimensions (valid: 1..$MAX_TENSOR_DIMS).",
                    descOffset,
                )
            }
            var elements = 1L
            var d = 0L
            while (d < ndims) {
                val dim = c.u64()
                // As with the counts, a negative value here is a u64 dimension of 2^63 or more.
                if (dim < 0) {
                    throw Rejection(GgufRejectionCode.MALFORMED, "Tensor #$t has a negative dimension.", descOffset)
                }
                elements = multiplyExact(elements, dim)
                    ?: throw Rejection(GgufRejectionCode.MALFORMED, "Tensor #$t's size overflows.", descOffset)
                d++
            }
            val ggmlType = c.u32()
            if (ggmlType > MAX_GGML_TYPE) {
                throw Rejection(GgufRejectionCode.MALFORMED, "Tensor #$t has an invalid element type $ggmlType.", descOffset)
            }
            // The offset is read only to advance past it; reading it also bounds-checks those 8
            // bytes.
            c.u64() // offset — we only need the element count
            totalParameters = addExact(totalParameters, elements)
                ?: throw Rejection(GgufRejectionCode.MALFORMED, "The total parameter count overflows.", descOffset)
            t++
        }

        // The header length is the cursor position just past the last tensor descriptor.
        return GgufHeader(
            version = version.toInt(),
            tensorCount = tensorCount,
            kvCount = kvCount,
            architecture = acc.architecture,
            declaredType = acc.type,
            fileType = acc.fileType,
            contextLength = acc.architecture?.let { acc.contextLengths[it] },
            chatTemplate = acc.chatTemplate,
            eosTokenId = acc.eosTokenId,
            splitCount = acc.splitCount?.toInt(),
            splitNo = acc.splitNo?.toInt(),
            baseModels = acc.baseModels.toMap(),
            license = acc.license,
            name = acc.name,
            adapterType = acc.adapterType,
            parameterCount = totalParameters,
            headerBytes = c.pos,
        )
    }

    // -------------------------------------------------------------------------
    // Values
    // -------------------------------------------------------------------------

    private fun readValue(c: Cursor, key: String, type: Long, typeOffset: Long, acc: Accumulator) {
        // Arrays are always skipped, even under a wanted key. A wanted key stored as an array
        // therefore never reaches the accumulator.
        if (type == T_ARRAY) {
            skipArray(c, key, typeOffset)
            return
        }
        // An unwanted scalar is still type-checked by skipScalar. An unknown type code is rejected
        // even though its value is never read.
        if (!acc.wants(key)) {
            skipScalar(c, key, type, typeOffset)
            return
        }
        val value: Any = when (type) {
            T_UINT8 -> c.u8()
            // Sign-extends through Byte, so 0xFF becomes -1. The 16- and 32-bit signed cases below
            // work the same way.
            T_INT8 -> c.u8().toByte().toLong()
            T_UINT16 -> c.u16()
            T_INT16 -> c.u16().toShort().toLong()
            T_UINT32 -> c.u32()
            T_INT32 -> c.u32().toInt().toLong()
            // Both u64 and i64 are kept as raw bits, so an unsigned value of 2^63 or more is
            // stored as a negative Long.
            T_UINT64, T_INT64 -> c.u64()
            // A float is widened to Double, and a bool becomes Boolean. Either one under an
            // integer key fails the Long cast in accept and is rejected as a type mismatch.
            T_FLOAT32 -> Float.fromBits(c.u32().toInt()).toDouble()
            T_FLOAT64 -> Double.fromBits(c.u64())
            T_BOOL -> c.u8() != 0L
            T_STRING -> c.string(c.limits.maxStringBytes, "value of '$key'")
            else -> throw unknownType(key, type, typeOffset)
        }
        acc.accept(key, value, typeOffset)
    }

    private fun skipScalar(c: Cursor, key: String, type: Long, typeOffset: Long) {
        if (type == T_STRING) {
            c.skipString(c.limits.maxStringBytes, "value of '$key'")
            return
        }
        val width = fixedWidth(type) ?: throw unknownType(key, type, typeOffset)
        c.skip(width)
    }

    /** Element width of a fixed-size scalar type, or null for any other type. */
    private fun fixedWidth(type: Long): Long? =
        when (type) {
            T_UINT8, T_INT8, T_BOOL -> 1L
            T_UINT16, T_INT16 -> 2L
            T_UINT32, T_INT32, T_FLOAT32 -> 4L
            T_UINT64, T_INT64, T_FLOAT64 -> 8L
            else -> null
        }

    private fun skipArray(c: Cursor, key: String, typeOffset: Long) {
        val elementType = c.u32()
        val countOffset = c.pos
        val count = c.u64()
        // The element type and count are both read before this check, so countOffset is captured
        // either way. The nested-array error points at the type code.
        if (elementType == T_ARRAY) {
            throw Rejection(
                GgufRejectionCode.MALFORMED,
                "Array '$key' nests arrays, which GGUF does not allow.",
                typeOffset,
            )
        }
        val remaining = c.limits.maxHeaderBytes - c.pos
        if (elementType == T_STRING) {
            // A string needs at least its u64 length prefix (8 bytes).
            if (count < 0 || count > remaining / STRING_LENGTH_BYTES) {
                throw headerTooLarge("Array '$key' declares ${unsignedText(count)} strings", countOffset, c)
            }
            var i = 0L
            while (i < count) {
                c.skipString(c.limits.maxStringBytes, "element of '$key'")
                i++
            }
            return
        }
        val width = fixedWidth(elementType) ?: throw unknownType(key, elementType, typeOffset)
        // Dividing the remaining budget avoids computing count * width, which could overflow. For
        // example, width 4 with 1000 bytes left allows at most 250 elements. Because count never
        // exceeds that, count * width below stays exact.
        if (count < 0 || count > remaining / width) {
            throw headerTooLarge("Array '$key' declares ${unsignedText(count)} elements", countOffset, c)
        }
        c.skip(count * width)
    }

    private fun unknownType(key: String, type: Long, offset: Long): Rejection =
        Rejection(GgufRejectionCode.MALFORMED, "Key '$key' has an unknown value type $type.", offset)

    private fun headerTooLarge(what: String, offset: Long, c: Cursor): Rejection =
        Rejection(GgufRejectionCode.HEADER_TOO_LARGE, "$what — more than the ${c.limits.maxHeaderBytes}-byte header limit could hold.", offset)

    // -------------------------------------------------------------------------
    // Accumulator — only the keys any [GgufHeader] field needs are kept
    // -------------------------------------------------------------------------

    private class Accumulator {
        var architecture: String? = null
        var type: String? = null
        var name: String? = null
        var license: String? = null
        var adapterType: String? = null
        var fileType: Long? = null
        var eosTokenId: Long? = null
        var splitCount: Long? = null
        var splitNo: Long? = null
        var chatTemplate: String? = null
        val baseModels = LinkedHashMap<String, String>()
        val contextLengths = HashMap<String, Long>() // "llama" -> 131072

        /** `key` names a value a [GgufHeader] field is derived from. */
        fun wants(key: String): Boolean =
            key in STRING_KEYS ||
                key in INT_KEYS ||
                key.startsWith(BASE_MODEL_PREFIX) ||
                key.endsWith(CONTEXT_LENGTH_SUFFIX)

        fun accept(key: String, value: Any, offset: Long) {
            when {
                key in STRING_KEYS -> {
                    val s = value as? String ?: throw typeMismatch(key, "a string", offset)
                    when (key) {
                        "general.architecture" -> architecture = s
                        "general.type" -> type = s
                        "general.name" -> name = s
                        "general.license" -> license = s
                        "adapter.type" -> adapterType = s
                        "tokenizer.chat_template" -> chatTemplate = s
                    }
                }
                key in INT_KEYS -> {
                    val n = value as? Long ?: throw typeMismatch(key, "an integer", offset)
                    when (key) {
                        "general.file_type" -> fileType = n
                        "tokenizer.ggml.eos_token_id" -> eosTokenId = n
                        "split.count" -> splitCount = n
                        "split.no" -> splitNo = n
                    }
                }
                // Any scalar type is accepted here and stored as text. The map key is what follows
                // the prefix, so "general.base_model.0.name" is stored under "0.name". This branch
                // is tested before the suffix branch, so a key matching both ends up here.
                key.startsWith(BASE_MODEL_PREFIX) ->
                    baseModels[key.removePrefix(BASE_MODEL_PREFIX)] = value.toString()
                // "llama.context_length" is stored under "llama". It is looked up later by the
                // architecture value, whatever order the keys came in.
                key.endsWith(CONTEXT_LENGTH_SUFFIX) -> {
                    val n = value as? Long ?: throw typeMismatch(key, "an integer", offset)
                    contextLengths[key.removeSuffix(CONTEXT_LENGTH_SUFFIX)] = n
                }
            }
        }

        private fun typeMismatch(key: String, expected: String, offset: Long) =
            Rejection(GgufRejectionCode.MALFORMED, "Key '$key' must be $expected.", offset)
    }

    // -------------------------------------------------------------------------
    // Cursor — a streamed sliding window over the source, with every read gated
    // -------------------------------------------------------------------------

    /**
     * Walks the header. Bytes come from [src] through a fixed [WINDOW_BYTES] scratch
     * window that slides forward — never the whole file. Each read is gated three ways:
     *  - against [GgufLimits.maxHeaderBytes] (a hostile length can't spend the budget
     *    on one value);
     *  - against [ByteSource.size] (a hostile length can't run off the file);
     *  - by the window fill, which itself only pulls `minOf(WINDOW_BYTES, size - pos)`
     *    bytes.
     */
    private class Cursor(val src: ByteSource, val limits: GgufLimits) {
        private val window = ByteArray(WINDOW_BYTES)
        private var windowStart = 0L // absolute offset of window[0]
        private var windowLength = 0 // valid bytes in `window`
        var pos = 0L
            private set

        fun u8(): Long = le(take(1), 1)
        fun u16(): Long = le(take(2), 2)
        fun u32(): Long = le(take(4), 4)
        fun u64(): Long = le(take(8), 8)

        fun bytes(n: Long): ByteArray {
            // Nothing is allocated until the length has passed both the budget and the file-size
            // checks.
            ensureAvailable(n) // n bounded by maxHeaderBytes and size
            val out = ByteArray(n.toInt())
            var done = 0
            while (done < out.size) {
                // Copies in pieces no larger than the window, and each take may slide the window.
                // This lets a value longer than WINDOW_BYTES still be read.
                val chunk = minOf(WINDOW_BYTES, out.size - done)
                val windowPosition = take(chunk)
                window.copyInto(out, done, windowPosition, windowPosition + chunk)
                done += chunk
            }
            return out
        }

        fun skip(n: Long) {
            ensureAvailable(n)
            // Skipped bytes are never fetched. The next take sees that pos lies outside the window
            // and refills it from there.
            pos += n
        }

        fun string(max: Long, what: String): String =
            bytes(stringLength(max, what)).decodeToString()

        fun skipString(max: Long, what: String) = skip(stringLength(max, what))

        /** A string's u64 length, validated against [max]. */
        private fun stringLength(max: Long, what: String): Long {
            val lengthOffset = pos
            val length = u64()
            if (length < 0 || length > max) {
                throw Rejection(GgufRejectionCode.STRING_TOO_LONG, "The $what is ${unsignedText(length)} bytes long; the limit is $max.", lengthOffset)
            }
            return length
        }

        /**
         * Throws unless [n] bytes can be read at [pos] within both the header budget
         * and the source. The budget is checked first, so a length that exceeds both
         * is rejected as HEADER_TOO_LARGE rather than TRUNCATED.
         */
        private fun ensureAvailable(n: Long) {
            // Written as a subtraction so that a hostile n near Long.MAX_VALUE cannot overflow pos
            // + n. Once this passes, pos + n is at most maxHeaderBytes, so the sum on the next
            // check is exact.
            val inBudget = n >= 0 && n <= limits.maxHeaderBytes - pos
            if (!inBudget) {
                throw Rejection(GgufRejectionCode.HEADER_TOO_LARGE, "The header runs past the ${limits.maxHeaderBytes}-byte limit.", pos)
            }
            if (pos + n > src.size) {
                throw Rejection(GgufRejectionCode.TRUNCATED, "The file ends inside its header (needed ${pos + n} bytes, it has ${src.size}).", pos)
            }
        }

        /**
         * Returns the window index within [window] holding [n] readable bytes at [pos],
         * filling the window first if those bytes aren't already resident.
         */
        private fun take(n: Int): Int {
            ensureAvailable(n.toLong())
            if (pos < windowStart || pos + n > windowStart + windowLength) {
                refill(n)
            }
            val windowPosition = (pos - windowStart).toInt()
            pos += n
            return windowPosition
        }

        /** Slides the window to start at [pos] and reads up to [WINDOW_BYTES] from [src]. */
        private fun refill(atLeast: Int) {
            windowStart = pos
            windowLength = 0
            // Bounded by WINDOW_BYTES, so it fits an Int.
            val toRead = minOf(WINDOW_BYTES.toLong(), src.size - pos).toInt()
            while (windowLength < toRead) {
                val read = src.read(pos + windowLength, window, windowLength, toRead - windowLength)
                // A source that returns nothing stops the fill. The atLeast check then decides
                // whether enough bytes arrived.
                if (read <= 0) break
                windowLength += read
            }
            if (windowLength < atLeast) {
                // The source delivered fewer bytes than its size promised.
                throw Rejection(GgufRejectionCode.TRUNCATED, "The file ended early while reading its header.", pos)
            }
        }

        private fun le(index: Int, width: Int): Long {
            var v = 0L
            var i = width - 1
            while (i >= 0) {
                // Assembles the value from the highest-addressed byte down. Masking with 0xFF
                // stops each byte from sign-extending, so bytes 03 00 00 00 give 3.
                v = (v shl 8) or (window[index + i].toLong() and 0xFF)
                i--
            }
            return v
        }

        companion object {
            /** Fixed scratch window size for the header walk. */
            const val WINDOW_BYTES = 65_536
        }
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Thrown (and caught in [read]) to reject — never escapes the parser. */
    private class Rejection(val code: GgufRejectionCode, message: String, val offset: Long) : Exception(message)

    /** Render a sign-extended `Long` holding a `u64` for human-facing messages. */
    private fun unsignedText(value: Long): String = value.toULong().toString()

    private fun multiplyExact(a: Long, b: Long): Long? {
        /**
         * A zero dimension makes the tensor empty. Later dimensions then multiply into 0 and can
         * never overflow.
         */
        if (a == 0L || b == 0L) return 0L
        /**
         * Both operands are non-negative and non-zero here, so dividing bounds the product without
         * overflowing. For example, a = b = 2^32 gives MAX/b = 2^31 - 1; a is larger, so the
         * result is null instead of a wrapped 2^64.
         */
        return if (a > Long.MAX_VALUE / b) null else a * b
    }

    /**
     * This only holds for a non-negative b. Every element count passed in is non-negative, because
     * each dimension was checked before the multiply.
     */
    private fun addExact(a: Long, b: Long): Long? =
        if (a > Long.MAX_VALUE - b) null else a + b

    // Metadata keys a [GgufHeader] field is derived from. Any other typed value is
    // still checked (and skipped past, to find the next field) but never materialised.
    private const val BASE_MODEL_PREFIX = "general.base_model."
    private const val CONTEXT_LENGTH_SUFFIX = ".context_length"
    private val STRING_KEYS = setOf(
        "general.architecture",
        "general.type",
        "general.name",
        "general.license",
        "adapter.type",
        "tokenizer.chat_template",
    )
    private val INT_KEYS = setOf(
        "general.file_type",
        "split.count",
        "split.no",
        "tokenizer.ggml.eos_token_id",
    )
    private const val BIG_ENDIAN_V2 = 0x02000000L
    private const val BIG_ENDIAN_V3 = 0x03000000L
    private const val STRING_LENGTH_BYTES = 8L
    private const val MAX_TENSOR_DIMS = 4L
    private const val MAX_GGML_TYPE = 1023L

    // GGUF metadata value type codes.
    private const val T_UINT8 = 0L
    private const val T_INT8 = 1L
    private const val T_UINT16 = 2L
    private const val T_INT16 = 3L
    private const val T_UINT32 = 4L
    private const val T_INT32 = 5L
    private const val T_FLOAT32 = 6L
    private const val T_BOOL = 7L
    private const val T_STRING = 8L
    private const val T_ARRAY = 9L
    private const val T_UINT64 = 10L
    private const val T_INT64 = 11L
    private const val T_FLOAT64 = 12L

    private val MAGIC = byteArrayOf(0x47, 0x47, 0x55, 0x46) // "GGUF"
}
