package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.WeightFormat
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.head
import io.ktor.http.isSuccess

/**
 * The explicit "install from URL" escape hatch — a GGUF anywhere on the web, unverified against
 * any curation.
 *
 * **Integrity is mandatory and has no opt-out.** The user must hand us a checksum themselves
 * ([resolve] refuses anything without one), and the file is then verified against exactly that.
 * There is no *publisher* hash to cross-check against.
 *
 * The source is only [available][isAvailable] when [canInstallLocally] is set.
 */
class DirectUrlSource(
    private val httpClient: HttpClient,
    private val canInstallLocally: Boolean = true,
) : ModelSource {

    override val id = ID
    override val displayName = "Direct URL"

    override suspend fun isAvailable(): Boolean = canInstallLocally

    /**
     * One row naming [query] as a candidate, or nothing. Not a network search: the returned entry
     * is a receipt for what the user typed, which [resolve] then turns into a download — where the
     * checks (scheme, SHA-256, GGUF) run.
     *
     * Any [page] past the first is empty: there is one URL or there is not.
     */
    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        if (page > 0) return emptyList()
        val parsed = parseDirectUrl(query) ?: return emptyList()
        return listOf(row(parsed, task ?: ModelTask.CHAT))
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        val url = entry.sourceUrl?.trim().orEmpty()
        if (!url.startsWith(HTTPS_PREFIX) || url.length <= HTTPS_PREFIX.length) {
            return ModelResolveResult.Unsupported(
                "Only https:// URLs can be installed. Over plain http the weights — and the " +
                    "checksum you pasted to verify them — can both be substituted in flight.",
            )
        }
        if (WeightFormat.fromUrl(url) != WeightFormat.GGUF) {
            return ModelResolveResult.Unsupported(
                "Seldaro AI installs GGUF weights only. Other formats are either unsupported " +
                    "by the engine or pickle-backed, where loading the file is arbitrary code execution.",
            )
        }
        val sha = entry.sha256.trim().lowercase().takeIf { it.isHex64() }
            // Verification cannot be optional, so neither can the hash.
            ?: return ModelResolveResult.Unsupported(
                "Paste the publisher's SHA-256 after the URL. Integrity verification is mandatory " +
                    "for every source, and there is no setting that turns it off — without the " +
                    "hash there is no way to tell the intended file from a substituted one.",
            )

        // Size is a progress hint, not an integrity input. A HEAD that answers with a non-success
        // status still installs, with the size left at 0 rather than guessed.
        val size = try {
            val response = httpClient.head(url)
            if (response.status.isSuccess()) {
                response.headers["Content-Length"]?.toLongOrNull() ?: 0L
            } else {
                Logger.w(TAG, "HEAD $url answered ${response.status.value}; size unknown")
                0L
            }
        } catch (t: Throwable) {
            return ModelResolveResult.Failed("Could not reach the host: ${t.message}")
        }

        val name = fileName(url)
        return ModelResolveResult.success(
            candidates = listOf(
                ResolvedDownload(
                    modelId = entry.id,
                    urls = listOf(url),
                    sizeBytes = size,
                    sha256 = sha,
                    license = ModelLicense.UNKNOWN,
                    // Named after the file at the URL, not the entry.
                    filePath = name,
                    quantization = quantOf(name),
                    estimatedMinRamGB = estimateMinRamGB(size),
                ),
            ),
            recommendedIndex = 0,
            license = ModelLicense.UNKNOWN,
            sourceUrl = url,
        )
    }

    private fun row(parsed: DirectUrlRequest, task: ModelTask): ModelCatalogEntry {
        val id = directUrlInstallId(parsed.url)
        val name = fileName(parsed.url)
        // Say whether a hash came with it.
        val about = "Direct URL · ${host(parsed.url)}" +
            if (parsed.sha256 == null) " · no SHA-256 supplied" else " · SHA-256 supplied"
        return ModelCatalogEntry(
            id,
            name,
            about,
            host(parsed.url),
            task,
            0L,
            parsed.sha256.orEmpty(),
            emptyList(),
            ModelCatalogCapabilities(
                task == ModelTask.CHAT,
                task == ModelTask.CHAT || task == ModelTask.COMPLETION,
                false,
                0,
            ),
            ModelHardwareTier.CpuOnly,
            0.0,
            false,
            false,
            sourceId = ID,
            license = ModelLicense.UNKNOWN,
            sourceUrl = parsed.url,
            quantizations = listOfNotNull(quantOf(name)),
        )
    }

    companion object {
        const val ID = "url"
        private const val TAG = "DirectUrlSource"
        private const val HTTPS_PREFIX = "https://"
    }
}

/**
 * Reads a direct URL, optionally followed by its SHA-256, out of pasted text. Returns null unless
 * the first token is an `https://` URL.
 *
 * The hash is the first 64-hex token after the URL, lowercased; null when there is none.
 */
fun parseDirectUrl(input: String): DirectUrlRequest? {
    val tokens = input.trim().split(' ', '\t', '\n').filter { it.isNotBlank() }
    val url = tokens.firstOrNull()?.trim()
        ?.takeIf { it.startsWith("https://") && it.length > "https://".length }
        ?: return null
    val sha = tokens.drop(1).map { it.trim().lowercase() }.firstOrNull { it.isHex64() }
    return DirectUrlRequest(url, sha)
}

private fun fileName(url: String): String =
    url.substringBefore('?').substringBefore('#').substringAfterLast('/')

private fun host(url: String): String =
    url.substringAfter("://").substringBefore('/').substringBefore('?').substringAfterLast('@')

/**
 * The install id a direct URL gets — prefixed with `url` and stable for a given URL so the
 * install survives a restart.
 *
 * The filename alone is not unique enough: `model.gguf` at two mirrors would resolve to one
 * install dir for two different sets of bytes. The hash of the URL tells them apart.
 */
fun directUrlInstallId(url: String): String {
    val slug = buildString {
        for (ch in fileName(url).substringBeforeLast('.', fileName(url)).lowercase()) {
            val c = if (ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-') ch else '-'
            // Collapse runs of dashes and drop leading dashes and dots.
            if (c == '-' && (isEmpty() || last() == '-')) continue
            if (c == '.' && isEmpty()) continue
            append(c)
        }
    }.trim('-')
    val id = listOf("url", slug.take(48), fnv1aHex(url))
        .filter { it.isNotBlank() }
        .joinToString("__")
    return if (ModelInstallId.isValid(id)) id else "url__${fnv1aHex(url)}"
}

/** FNV-1a over UTF-8, 64-bit. Identity only — never an integrity check. */
private fun fnv1aHex(input: String): String {
    var hash = -0x340d631b7bdddcdbL // 0xcbf29ce484222325 read as Long
    for (b in input.encodeToByteArray()) {
        hash = (hash xor (b.toLong() and 0xFF)) * 0x100000001b3L
    }
    return hash.toULong().toString(16).padStart(16, '0').take(8)
}
