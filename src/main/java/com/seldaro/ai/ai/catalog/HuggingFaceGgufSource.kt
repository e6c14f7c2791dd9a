package com.seldaro.ai.ai.catalog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareHead
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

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

/**
 * A [ModelSource] over HuggingFace's public GGUF repositories.
 *
 * [resolve] pins every download to a 40-hex commit and to each file's LFS SHA-256, and
 * reports a gated repository as [ModelResolveResult.Gated] instead of fetching it.
 */
class HuggingFaceGgufSource(
    private val httpClient: HttpClient,
    /**
     * Whether `not-for-all-audiences` repositories are listed and resolved. Off by default.
     */
    private val allowNotForAllAudiences: Boolean = false,
    /**
     * Whether this build can install weights locally; reported by [isAvailable].
     */
    private val canInstallLocally: Boolean = true,
) : ModelSource {

    override val id: String = "huggingface"
    override val displayName: String = "HuggingFace"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A client that does not follow redirects, for the pin cross-check (see [crossCheckPin]).
     */
    private val noRedirect: HttpClient by lazy {
        httpClient.config { followRedirects = false }
    }

    /**
     * @return whether this build can install models locally ([canInstallLocally]).
     */
    override suspend fun isAvailable(): Boolean = canInstallLocally

    /**
     * Searches GGUF repositories, most-downloaded first.
     */
    override suspend fun search(
        query: String,
        task: ModelTask?,
        page: Int,
    ): List<ModelCatalogEntry> = searchInternal(query, page, scopeAuthor = null)

    /**
     * Searches one organization's GGUF repositories. A blank [author] yields no results.
     */
    suspend fun searchScoped(
        author: String,
        query: String = "",
        task: ModelTask? = null,
        page: Int = 0,
    ): List<ModelCatalogEntry> {
        val org = author.trim().ifEmpty { return emptyList() }
        return searchInternal(query, page, scopeAuthor = org)
    }

    private suspend fun searchInternal(
        query: String,
        page: Int,
        scopeAuthor: String?,
    ): List<ModelCatalogEntry> {
        val q = query.trim()
        // Most-downloaded first, PAGE_SIZE results per page.
        val url = buildString {
            append(API)
            append("/models?filter=gguf&limit=").append(PAGE_SIZE)
            append("&sort=downloads&direction=-1")
            append("&skip=").append(page * PAGE_SIZE)
            if (q.isNotEmpty()) append("&search=").append(encodeQuery(q))
            if (scopeAuthor != null) append("&author=").append(encodeQuery(scopeAuthor))
        }

        val response = try {
            httpClient.prepareGet(url).execute()
        } catch (e: Throwable) {
            Logger.w(TAG, "search failed: ${e.message}")
            return emptyList()
        }
        if (!response.status.isSuccess()) {
            Logger.w(TAG, "search returned ${response.status.value}")
            return emptyList()
        }

        val body = try { response.bodyAsText() } catch (e: Throwable) { return emptyList() }
        val array = try {
            json.parseToJsonElement(body).jsonArray
        } catch (e: Throwable) {
            return emptyList()
        }

        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val repoId = obj[""]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null

            if (obj["disabled"]?.jsonPrimitive?.booleanOrNull == true) return@mapNotNull null
            if (!allowNotForAllAudiences && tags(obj).contains(NSFW_TAG)) return@mapNotNull null

            searchRow(repoId, downloads = obj["downloads"]?.jsonPrimitive?.longOrNull ?: 0L)
        }
    }

    /**
     * The browser row for one search result, built without any further request.
     */
    private fun searchRow(repoId: String, downloads: Long): ModelCatalogEntry {
        val name = repoId.substringAfterLast('/')
        val downloadNote = if (downloads > 0) "${compact(downloads)} downloads" else ""
        return ModelCatalogEntry(
            ModelInstallId.forHuggingFace(repoId),
            name,
            "HuggingFace · $repoId$downloadNote",
            repoId.substringBefore('/'),
            ModelTask.CHAT,
            0L,
            "",
            emptyList(),
            ModelCatalogCapabilities(
                chat = true,
                code = false,
                toolUse = false,
                contextWindowTokens = 0,
            ),
            ModelHardwareTier.CpuOnly,
            0.0,
            false,
            false,
            sourceId = id,
            license = ModelLicense.UNKNOWN,
            sourceUrl = REPO_BASE + repoId,
        )
    }

    /**
     * Resolves one repository to every single-file GGUF it publishes, each pinned to a
     * commit and to its LFS SHA-256.
     */
    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        val repoId = entry.sourceUrl
            ?.removePrefix(REPO_BASE)
            ?.takeIf { it.isNotBlank() && '/' in it && it.count { c -> c == '/' } == 1 }
            ?: return ModelResolveResult.Unsupported(
                "'${entry.id}' has no HuggingFace repo URL to resolve against.",
            )

        // Step 1: repository metadata. A gate, a disabled repo, an NSFW tag or a missing
        // commit is refused here, before a single file is listed.
        val info = try {
            httpClient.prepareGet("$API/models/$repoId").execute()
        } catch (e: Throwable) {
            return ModelResolveResult.Failed("Could not reach HuggingFace: ${e.message}")
        }

        gateOf(info, repoId)?.let { return it }

        val meta = if (info.status.isSuccess()) {
            try { json.parseToJsonElement(info.bodyAsText()) as? JsonObject } catch (e: Throwable) { null }
        } else null

        if (!info.status.isSuccess()) {
            return ModelResolveResult.Failed("HuggingFace answered ${info.status.value} for $repoId.")
        }
        if (meta?.get("disabled")?.jsonPrimitive?.booleanOrNull == true) {
            return ModelResolveResult.Unsupported("$repoId has been disabled by HuggingFace.")
        }

        // The `gated` field marks a repository whose files need accepted terms.
        if (meta != null && meta["gated"]?.isGated() == true) {
            return ModelResolveResult.Gated(GATED_MESSAGE, "$REPO_BASE$repoId")
        }

        if (!allowNotForAllAudiences && meta != null && NSFW_TAG in tags(meta)) {
            return ModelResolveResult.Unsupported("$repoId is tagged $NSFW_TAG.")
        }

        val license = meta?.let { licenseOf(it) } ?: ModelLicense.UNKNOWN

        // Step 2: pin the commit, and only the commit, from here on.
        val revision = (meta?.get("sha") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.isHex40() }
            ?: return ModelResolveResult.Failed(
                "HuggingFace published no commit revision for $repoId, so its weights " +
                    "cannot be pinned. Quillon Studio will not install from a moving reference.",
            )

        // Step 3: list the repository's files at that revision.
        val tree = try {
            httpClient.prepareGet("$API/models/$repoId/tree/$revision?recursive=true").execute()
        } catch (e: Throwable) {
            return ModelResolveResult.Failed("Could not read $repoId's file list: ${e.message}")
        }
        gateOf(tree, repoId)?.let { return it }
        if (!tree.status.isSuccess()) {
            return ModelResolveResult.Failed("HuggingFace answered ${tree.status.value} for $repoId's tree.")
        }

        val entries = try {
            json.parseToJsonElement(tree.bodyAsText()).jsonArray
        } catch (e: Throwable) {
            return ModelResolveResult.Failed("Could not parse $repoId's file list.")
        }

        // Only single-file GGUF is installable. A split-shard set needs every part
        // plus a merge, and we perform neither.
        val ggufs = entries.mapNotNull { it as? JsonObject }
            .filter { (it.path().endsWith(GGUF_EXT, ignoreCase = true)) }

        if (ggufs.isEmpty()) {
            return ModelResolveResult.Unsupported("$repoId publishes no GGUF weights.")
        }

        val singleFiles = ggufs.filterNot { it.path().isSplitShard() }
        if (singleFiles.isEmpty()) {
            return ModelResolveResult.Unsupported(
                "$repoId only publishes split-shard GGUF files (…-00001-of-0000N.gguf), which need " +
                    "every part plus a merge step Quillon Studio does not perform.",
            )
        }

        val downloads = singleFiles
            .mapNotNull { file ->
                val filePath = file.path()
                val lfs = file[""]?.jsonObject
                val sha256 = lfs?.get("")?.jsonPrimitive?.contentOrNull?.takeIf { it.isHex64() }
                    ?: return@mapNotNull null
                val sizeBytes = lfs?.get("size")?.jsonPrimitive?.longOrNull
                    ?: file["size"]?.jsonPrimitive?.longOrNull ?: 0L

                ResolvedDownload(
                    modelId = ModelInstallId.forHuggingFace(repoId, filePath),
                    // Every URL carries the commit.
                    urls = listOf("$REPO_BASE$repoId/resolve/$revision/$filePath"),
                    sizeBytes = sizeBytes,
                    sha256 = sha256,
                    license = license,
                    filePath = filePath,
                    quantization = quantOf(filePath),
                    estimatedMinRamGB = estimateMinRamGB(sizeBytes),
                )
            }
            .sortedBy { it.sizeBytes }

        if (downloads.isEmpty()) {
            return ModelResolveResult.Unsupported(
                "$repoId publishes GGUF weights without an LFS SHA-256. Quillon Studio will not " +
                    "install an artifact it cannot verify.",
            )
        }

        val recommended = recommendedIndexOf(downloads)
        // The check runs against the index the user installs, not merely the first element.
        crossCheckPin(downloads[recommended]).let { check ->
            if (check == PinCrossCheck.DISAGREE) {
                return ModelResolveResult.Failed(
                    "Refusing $repoId: HuggingFace publishes two different SHA-256 values " +
                        "for ${downloads[recommended].filePath}. The pin cannot be trusted.",
                )
            }
        }

        return ModelResolveResult.success(
            candidates = downloads,
            recommendedIndex = recommended,
            license = license,
            sourceUrl = "$REPO_BASE$repoId",
        )
    }

    /**
     * Compares the pinned SHA-256 of [candidate] with the `x-linked-etag` header HuggingFace
     * returns for its first URL.
     *
     *  - [PinCrossCheck.AGREE] — both values match.
     *  - [PinCrossCheck.DISAGREE] — the values differ; [resolve] refuses.
     *  - [PinCrossCheck.UNAVAILABLE] — no pin, no URL, no request answer, or no usable header.
     *    An unreachable server is logged.
     */
    override suspend fun crossCheckPin(candidate: ResolvedDownload): PinCrossCheck {
        val expected = candidate.sha256?.lowercase() ?: return PinCrossCheck.UNAVAILABLE
        val url = candidate.urls.firstOrNull() ?: return PinCrossCheck.UNAVAILABLE

        val response = try {
            // HEAD through the non-redirecting client: only the headers of the first
            // response are read.
            noRedirect.prepareHead { method = HttpMethod.Head; url(url) }.execute()
        } catch (e: Throwable) {
            Logger.w(TAG, "pin cross-check unreachable for ${candidate.modelId}: ${e.message}")
            return PinCrossCheck.UNAVAILABLE
        }

        val linked = response.headers[LINKED_ETAG_HEADER] ?: return PinCrossCheck.UNAVAILABLE

        // Anything but a 64-hex value cannot corroborate the pin.
        val served = linked.removePrefix("").lowercase()
        if (!served.isHex64()) return PinCrossCheck.UNAVAILABLE

        return if (served == expected) PinCrossCheck.AGREE else PinCrossCheck.DISAGREE
    }

    // region Parsing helpers ---------------------------------------------------

    /**
     * HTTP 401/403 with an `x-error-code` beginning with "Gated" is a gate; any other
     * 401/403 is a failure. Every other status yields null.
     */
    private fun gateOf(response: HttpResponse, repoId: String): ModelResolveResult? {
        if (response.status != HttpStatusCode.Unauthorized &&
            response.status != HttpStatusCode.Forbidden
        ) return null

        val code = response.headers[ERROR_CODE_HEADER].orEmpty()
        return if (code.startsWith("Gated", ignoreCase = true)) {
            ModelResolveResult.Gated(GATED_MESSAGE, "$REPO_BASE$repoId")
        } else {
            ModelResolveResult.Failed("HuggingFace refused access (${response.status.value}).")
        }
    }

    private fun JsonObject.path(): String = this["path"]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun tags(meta: JsonObject): List<String> =
        runCatching {
            meta["tags"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.lowercase() }
        }.getOrNull().orEmpty()

    private fun licenseOf(meta: JsonObject): ModelLicense {
        // Prefer `cardData.license`, and fall back to the top-level `license` field.
        val cardData = meta["cardData"]?.jsonObject
        val slug = cardData?.get("license")?.jsonPrimitive?.contentOrNull
            ?: meta["license"]?.jsonPrimitive?.contentOrNull
        return ModelLicense.fromSlug(slug)
    }

    /**
     * Drops slashes and percent-encodes the rest as a query parameter, with spaces as `+`.
     */
    private fun encodeQuery(raw: String): String =
        raw.replace("/", "").encodeURLParameter(spaceToPlus = true)

    private fun compact(n: Long): String = when {
        n >= 1_000_000 -> "${n / 1_000_000}"
        n >= 1_000 -> "${n / 1_000}"
        else -> n.toString()
    }

    // endregion

    private companion object {
        const val TAG = "HuggingFaceGgufSource"
        const val REPO_BASE = "https://huggingface.co/"
        const val API = "https://huggingface.co/api"
        const val GGUF_EXT = ".gguf"
        const val PAGE_SIZE = 20

        const val ERROR_CODE_HEADER = "x-error-code"
        const val LINKED_ETAG_HEADER = "x-linked-etag"
        const val NSFW_TAG = "not-for-all-audiences"

        const val GATED_MESSAGE =
            "This repository is gated — its author requires you to accept terms on " +
                "HuggingFace before the files are readable."
    }
}
