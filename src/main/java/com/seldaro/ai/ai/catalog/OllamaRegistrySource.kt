package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.platform.Logger

/**
 * Wraps the Ollama **daemon** the user already runs, as a [ManagedModelSource].
 *
 * It lists what the user's own daemon already holds, and pulls through that daemon. The
 * installer never downloads or verifies these weights itself; [resolve] says so.
 */
class OllamaRegistrySource(
    private val provider: OllamaProvider,
    private val canReachLocalDaemon: Boolean,
) : ManagedModelSource {

    override val id = ID
    override val displayName = "Ollama"
    override val managerName = "Ollama"

    /**
     * False without asking the daemon when this build cannot reach a local one; otherwise
     * whatever the provider reports, and false if asking fails.
     */
    override suspend fun isAvailable(): Boolean =
        canReachLocalDaemon && runCatching { provider.isAvailable() }.getOrDefault(false)

    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        // One page: the daemon's library is listed in a single call.
        if (page > 0) return emptyList()

        // Every row is a chat model, so on any other task there is nothing to show.
        if (task != null && task != ModelTask.CHAT) return emptyList()

        // A failed listing yields an empty result instead of throwing, so the daemon being down
        // never breaks a search.
        val installed = runCatching { provider.listModels() }
            .getOrElse {
                Logger.w(TAG, "listing the Ollama library failed: ${it.message}")
                return emptyList()
            }

        // Trimmed so a whitespace-only query lists everything and is never offered as a pull.
        val needle = query.trim()
        val rows = installed
            .filter { needle.isEmpty() || it.name.contains(needle, ignoreCase = true) }
            .map { model ->
                row(
                    reference = model.name,
                    contextWindowTokens = model.contextWindow ?: 0,
                    supportsTools = model.supportsTools,
                    installed = true,
                )
            }

        // Offer "pull this name" only when it is absent from the library AND looks like a
        // model reference.
        if (needle.isEmpty() || !isModelReference(needle)) return rows
        // Compared after normalizing, so a search for "Llama3.2" matches an installed
        // "llama3.2:latest" and no pull row is offered for it.
        if (installed.any { it.name.normalized() == needle.normalized() }) return rows

        // The not-installed row always comes after the installed matches.
        return rows + row(
            reference = needle,
            contextWindowTokens = 0,
            supportsTools = false,
            installed = false,
        )
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult =
        ModelResolveResult.Unsupported(
            "$managerName stores this model in its own library. Seldaro AI's installer only writes " +
                "to its own models directory, so there is nothing here for it to download or " +
                "verify — pull it with $managerName instead."
        )

    override suspend fun inspect(entry: ModelCatalogEntry): ManagedInspection {
        val ref = referenceOf(entry)
            ?: return ManagedInspection(alreadyPresent = false, disclosure = DISCLOSURE)

        // If the daemon cannot be asked, the model is reported as not installed.
        val installed = runCatching {
            provider.listModels().any { it.name.normalized() == ref.normalized() }
        }.getOrDefault(false)

        return ManagedInspection(alreadyPresent = installed, disclosure = DISCLOSURE)
    }

    override suspend fun crossCheckPin(download: ResolvedDownload): PinCrossCheck {
        return super<ManagedModelSource>.crossCheckPin(download)
    }

    override suspend fun pull(entry: ModelCatalogEntry, onProgress: (String) -> Unit): ManagedPullResult {
        val ref = referenceOf(entry)
            ?: return ManagedPullResult.Failed("'${entry.displayName}' carries no Ollama model reference to pull.")

        // A false result from the daemon and a thrown error give different messages. Only the
        // thrown one is logged.
        return runCatching {
            if (provider.pullModel(ref, onProgress)) ManagedPullResult.Succeeded
            else ManagedPullResult.Failed(
                "Ollama did not report a successful pull of '$ref'. It may not exist in the " +
                    "registry, or the daemon stopped — check `ollama pull $ref` in a terminal."
            )
        }.getOrElse {
            Logger.w(TAG, "ollama pull of $ref failed: ${it.message}")
            ManagedPullResult.Failed("Ollama could not be reached: ${it.message}")
        }
    }

    // ---- internals --------------------------------------------------------------

    private fun row(
        reference: String,
        contextWindowTokens: Int,
        supportsTools: Boolean,
        installed: Boolean,
    ): ModelCatalogEntry {
        val status = if (installed) {
            "In your Ollama library. Served through the Ollama provider, not the Seldaro engine."
        } else {
            "Not in your Ollama library. Ollama will fetch it from its registry when you pull; " +
                "Seldaro AI cannot confirm it exists first."
        }
        // The id keeps the full reference after the prefix, so "llama3.2:8b" gives the id
        // "ollama:llama3.2:8b". Family drops the tag and any namespace: "library/llama3.2:8b"
        // gives "llama3.2". The library URL keeps the namespace but drops the tag.
        return ModelCatalogEntry(
            ID_PREFIX + reference,
            reference,
            status,
            reference.substringBefore(':').substringAfterLast('/'),
            ModelTask.CHAT,
            0L,
            "",
            emptyList(),
            ModelCatalogCapabilities(
                chat = true,
                code = true,
                toolUse = supportsTools,
                contextWindowTokens = contextWindowTokens,
            ),
            ModelHardwareTier.CpuOnly,
            0.0,
            false,
            false,
            sourceId = ID,
            // Never filled in: the licence of an Ollama model is not known here.
            license = ModelLicense.UNKNOWN,
            sourceUrl = LIBRARY_BASE + reference.substringBefore(':'),
        )
    }

    /** Only entries we minted carry an Ollama reference. Everything else is someone else's. */
    private fun referenceOf(entry: ModelCatalogEntry): String? {
        if (!entry.id.startsWith(ID_PREFIX)) return null
        // removePrefix strips only the leading "ollama:", so a tag's own colon survives.
        val ref = entry.id.removePrefix(ID_PREFIX)
        // A blank or malformed remainder yields null, so pull fails with a message and inspect
        // reports not installed.
        return ref.takeIf { it.isNotBlank() && isModelReference(it) }
    }

    /** `llama3.2` and `llama3.2:latest` are the same model. */
    private fun String.normalized(): String =
        if (':' in this) lowercase() else "${lowercase()}:latest"

    private fun isModelReference(term: String): Boolean = REFERENCE.matches(term)

    companion object {
        const val ID = "ollama"
        private const val ID_PREFIX = "ollama:"
        private const val TAG = "OllamaRegistrySource"
        private const val LIBRARY_BASE = "https://ollama.com/library/"

        private const val DISCLOSURE =
            "Ollama downloads and stores these weights itself. Seldaro AI does not verify their " +
                "checksum, does not know their licence, and does not manage the file — the model " +
                "runs through the Ollama provider, not the Seldaro engine."

        // A reference is a name, an optional "namespace/" part and an optional ":tag", each
        // starting with a letter or digit; "library/llama3.2:8b" matches, while "llama 3" and "/x"
        // do not.
        private val REFERENCE = Regex("[a-zA-Z0-9][a-zA-Z0-9._-]*(/[a-zA-Z0-9][a-zA-Z0-9._-]*)?(:[a-zA-Z0-9._-]+)?")
    }
}
