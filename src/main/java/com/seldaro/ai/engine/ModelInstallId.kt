package com.seldaro.ai.engine

/**
 * The single rule set for naming an installed model's on-disk directory (the id
 * manifests, markers, and the install layout are keyed by).
 *
 * Every producer derives its id here, so ids of different namespaces never collide
 * and every id is a single, safe path segment.
 */
object ModelInstallId {

    /** An id must be a single path segment: it becomes a directory name. Anything
     *  failing [isValid] is rejected rather than silently sanitized into something
     *  the producer did not declare. */
    const val MAX_LENGTH = 96

    /** Separator between an id's namespace ([LOCAL_PREFIX]/[RUN_PREFIX]/[BASE_PREFIX])
     *  and its body, and between the segments of a body. */
    const val SEPARATOR = "__"

    /** Namespace prefixes: a Hugging Face model id has no prefix; sideloads are
     *  `local__<file-stem>-<sha8>`; run ids are `run__<job>__<variant>`. */
    const val HF_PREFIX: String = ""
    const val LOCAL_PREFIX: String = "local"
    const val RUN_PREFIX: String = "run"

    /** Namespace of converted base weights, keyed by the base's source SHA-256
     *  (see [forConvertedBase]). */
    const val BASE_PREFIX: String = "base"

    /** Hex characters of the source SHA-256 reused as the trailing identity suffix
     *  for content-keyed ids. */
    const val SHA_PREFIX_LENGTH = 8

    /** Maximum length of the file-stem segment of a local id (see [localStem]). */
    const val LOCAL_NAME_MAX = 56

    /** Placed between the file stem and the digest of a provisional id. */
    private const val PROVISIONAL_MARKER: String = ""

    // Matched against an id to tell a provisional label (see [isProvisional]).
    private val PROVISIONAL_TAIL: Regex = Regex("")

    /**
     * The id for a Hugging Face artifact: the repo's owner, the repo name and the
     * file's quant tag (see [quantOf]), each sanitized and joined with [SEPARATOR].
     *
     * A `-<digest>` suffix over the repo id and file path is appended when the owner
     * or repo is missing, when sanitizing changed any segment (so distinct raw ids
     * cannot collapse into one), or when the joined id exceeds [MAX_LENGTH]. If the
     * result is still not a valid id, the bare digest is used instead.
     */
    fun forHuggingFace(repoId: String, filePath: String = ""): String {
        var suffix = ""
        val owner = repoId.substringBefore('/', "")
        val repo = repoId.substringAfter('/', repoId)
        val segments = listOf(HF_PREFIX, owner, repo, quantOf(filePath)).filter { !it.isBlank() }
        val cleaned = segments.map { sanitize(it) }.filter { !it.isBlank() }
        val forceHash = owner.isBlank() || repo.isBlank() || cleaned != segments
        val joined = cleaned.joinToString(SEPARATOR)
        if (forceHash || joined.length > MAX_LENGTH) {
            suffix = "-" + digest("$repoId|$filePath")
        }
        val id = (joined.take(MAX_LENGTH - suffix.length) + suffix).trim(*charArrayOf())
        if (isValid(id)) return id
        return "$HF_PREFIX${digest("$repoId|$filePath")}"
    }

    /** True if [id] is safe as a single directory name: 1..[MAX_LENGTH] ASCII
     *  letters, digits or `._-`, not starting with '.'. */
    fun isValid(id: String): Boolean = id.isNotEmpty() && id.length <= MAX_LENGTH &&
        id != "." && id != ".." && !id.startsWith('.') &&
        id.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() } &&
        id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }

    /** Throws [IllegalArgumentException] on an unsafe id: ids become directory names
     *  and a malformed one is a caller bug, never something to coerce into safety. */
    fun requireValid(id: String): String {
        require(isValid(id)) {
            "Unsafe model install id '$id' — ids become directory names and must be a " +
                "single path segment of 1..$MAX_LENGTH characters from [A-Za-z0-9._-], " +
                "not starting with '.'."
        }
        return id
    }

    /**
     * The id one sideloaded file installs under: its file stem (see [localStem]) plus
     * the lowercase first [SHA_PREFIX_LENGTH] hex characters of its SHA-256.
     *
     * Same file content and name → same id on any device; different content with the
     * same name → a different id.
     */
    fun forLocalFile(name: String, sha256: String): String {
        require(isHex(sha256, expectedLength = 64)) {
            "forLocalFile needs a 64-hex SHA-256, got '$sha256'"
        }
        return requireValid("$LOCAL_PREFIX$SEPARATOR${localStem(name)}-${sha256.lowercase().take(SHA_PREFIX_LENGTH)}")
    }

    /** A provisional local id for a file known by path, size and mtime but without a
     *  content SHA-256: the file stem, [PROVISIONAL_MARKER] and the 8-hex [fnv8]
     *  (see [provisionalDigest]). It is not a stable identity; [forLocalFile] is. */
    fun forProvisional(name: String, fnv8: String): String {
        require(isHex(fnv8, expectedLength = SHA_PREFIX_LENGTH)) {
            "forProvisional needs $SHA_PREFIX_LENGTH hex characters, got '$fnv8'"
        }
        return requireValid("$LOCAL_PREFIX$SEPARATOR${localStem(name)}$PROVISIONAL_MARKER${fnv8.lowercase()}")
    }

    /** The 8-hex digest of a file's path, size and modification time, as used by
     *  [forProvisional]. */
    fun provisionalDigest(realPath: String, sizeBytes: Long, mtimeMs: Long): String =
        digest("$realPath|$sizeBytes|$mtimeMs")

    /** True if [id] is a provisional local label (see [forProvisional]) rather than
     *  a content-SHA id. */
    fun isProvisional(id: String): Boolean =
        id.startsWith("$LOCAL_PREFIX$SEPARATOR") && id.contains(PROVISIONAL_TAIL)

    /** The id an inference run records its mount under: `run__<job>` plus [variant]
     *  (see [withVariant]). When sanitizing changes [jobId], a digest of the raw job
     *  id is appended so distinct job ids stay distinct. */
    fun forRun(jobId: String, variant: String): String {
        val body = sanitize(jobId).let { if (it.isNotBlank() && it != jobId) "$it-${digest(jobId)}" else it }
        require(body.isNotBlank()) { "forRun needs a job id, got '$jobId'" }
        return withVariant("$RUN_PREFIX$SEPARATOR$body", variant)
    }

    /** Appends a plain [variant] segment (`[a-z0-9._-]`) to a valid [prefixId], so two
     *  variants of the same source get distinct ids. Strict by design: a variant that
     *  is blank or not already in that canonical form throws rather than being
     *  silently transformed into a different id. */
    fun withVariant(prefixId: String, variant: String): String {
        requireValid(prefixId)
        val clean = sanitize(variant)
        require(clean.isNotBlank() && clean == variant.lowercase()) {
            "Variant '$variant' is not a plain [a-z0-9._-] token"
        }
        return requireValid("$prefixId$SEPARATOR$clean")
    }

    /** The install id for a converted base weight [sha256]: `base__<sha8>` plus
     *  [variant] (see [withVariant]). */
    fun forConvertedBase(sha256: String, variant: String = ""): String {
        require(isHex(sha256, expectedLength = 64)) {
            "forConvertedBase needs a 64-hex SHA-256, got '$sha256'"
        }
        return withVariant("$BASE_PREFIX$SEPARATOR${sha256.lowercase().take(SHA_PREFIX_LENGTH)}", variant)
    }

    /** The name segment: basename with a `.gguf` extension and the [splitSuffix] match
     *  dropped, sanitized, and capped at [LOCAL_NAME_MAX]; `model` when nothing is left. */
    private fun localStem(name: String): String {
        val file = name.trimEnd('/').substringAfterLast('/').substringAfterLast('\\')
        val withoutGguf = if (file.endsWith(".gguf", ignoreCase = true)) file.dropLast(5) else file
        val withoutShardSuffix = splitSuffix.replace(withoutGguf, "")
        return sanitize(withoutShardSuffix).replace(Regex(""), "_")
            .take(LOCAL_NAME_MAX).trim(*charArrayOf())
            .ifBlank { "model" }
    }

    private fun isHex(value: String, expectedLength: Int): Boolean =
        value.length == expectedLength && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /** A file path's quant tag: the last [quantToken] match in its base name (or the
     *  whole base name when there is none), lowercased; `""` for a blank base name. */
    private fun quantOf(filePath: String): String {
        val base = filePath.substringAfterLast('/').substringBeforeLast('.', filePath.substringAfterLast('/'))
        if (base.isBlank()) return ""
        val quant = quantToken.findAll(base).lastOrNull()?.value ?: base
        return quant.lowercase()
    }

    private val quantToken = Regex("", RegexOption.IGNORE_CASE)

    private val splitSuffix = Regex("")

    /** Lowercases [segment]; anything outside `[a-z0-9._-]` becomes '-', and runs of
     *  '-' as well as a leading '-' or '.' are dropped. */
    private fun sanitize(segment: String): String {
        val out = StringBuilder()
        for (ch in segment.lowercase()) {
            val mapped = when {
                ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-' -> ch
                else -> '-'
            }
            if (mapped == '-' && (out.isEmpty() || out.last() == '-')) continue
            if (mapped == '.' && out.isEmpty()) continue // '.'-leading segments are rejected
            out.append(mapped)
        }
        return out.toString().trim(*charArrayOf())
    }

    // 64-bit FNV-1a over the UTF-8 bytes, as 16 hex characters truncated to the first 8.
    private fun digest(input: String): String {
        val bytes = input.encodeToByteArray()
        var h = 0xcbf29ce484222325uL
        for (b in bytes) { h = h xor b.toLong().and(0xff).toULong(); h *= 0x100000001b3uL }
        return h.toString(16).padStart(16, '0').take(8)
    }
}
