/*
 * Holds a fixed, ordered list of on-device models for chat, embeddings, reranking, classification
 * and summarizing, and answers lookups over it. Each entry carries its byte size, a SHA-256 pin,
 * two download URLs (the first pinned to a commit hash, the second to the main branch),
 * capabilities, a hardware tier, minimum RAM and a license. The values derived from the list are
 * computed once, when the object is initialized. `default` takes the first entry with `isDefault`
 * set, which is the 3B coder, even though several entries set that flag. `TINY_STACK` and its byte
 * total keep only the entries flagged `inTinyStack`. `findById`, `forTask` and `bestFor` scan
 * `all` in order, so reordering the list changes which entry they return.
 */
package com.seldaro.ai.ai

/**
 * The fixed on-device model catalog.
 *
 * Every model the app knows about is declared here with its source URLs,
 * SHA-256 pin, size and hardware tier.
 */
@Suppress("MagicNumber", "LongLine")
object LocalModelCatalog {

    /** All catalog entries, in preference order. */
    val all: List<ModelCatalogEntry> = listOf(
        // ── Default chat / tool-use specialist: Qwen2.5-Coder 3B ────────────
        ModelCatalogEntry(
            id = "qwen2_5-coder-3b-q4_k_m",
            displayName = "Qwen2.5-Coder 3B (Q4_K_M)",
            description = "Code-tuned 3B parameter model. Default chat / " +
                "tool-use specialist — runs CPU-only on 8 GB RAM, GPU-accelerated when available.",
            family = "qwen2.5-coder",
            task = ModelTask.CHAT,
            sizeBytes = 2_104_932_800L,
            sha256 = "724fb256bec1ff062b2f65e4569e871ad2e95ab2a3989723d1769c54294730b7",
            downloadUrls = listOf(
                "https://huggingface.co/Qwen/Qwen2.5-Coder-3B-Instruct-GGUF/resolve/f74adce6aa16316c625447af059dbebe4983757c/qwen2.5-coder-3b-instruct-q4_k_m.gguf",
                "https://huggingface.co/Qwen/Qwen2.5-Coder-3B-Instruct-GGUF/resolve/main/qwen2.5-coder-3b-instruct-q4_k_m.gguf",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = true, toolUse = true, code = true, contextWindowTokens = 32_768,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 8.0,
            isDefault = true,
            inTinyStack = false,
            license = ModelLicense.QWEN_RESEARCH,
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-Coder-3B-Instruct-GGUF",
        ),

        // ── Larger coder: Qwen2.5-Coder 7B ──────────────────────────────────
        ModelCatalogEntry(
            id = "qwen2_5-coder-7b-q4_k_m",
            displayName = "Qwen2.5-Coder 7B (Q4_K_M)",
            description = "Larger coder for more demanding refactors. GPU recommended.",
            family = "qwen2.5-coder",
            task = ModelTask.CHAT,
            sizeBytes = 4_683_073_536L,                  // 4.36 GiB
            sha256 = "509287f78cb4d4cf6b3843734733b914b2c158e43e22a7f4bf5e963800894d3c",
            downloadUrls = listOf(
                "https://huggingface.co/Qwen/Qwen2.5-Coder-7B-Instruct-GGUF/resolve/13fb94bfda8c8cf22497dc57b78f391a9acb426a/qwen2.5-coder-7b-instruct-q4_k_m.gguf",
                "https://huggingface.co/Qwen/Qwen2.5-Coder-7B-Instruct-GGUF/resolve/main/qwen2.5-coder-7b-instruct-q4_k_m.gguf",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = true, toolUse = true, code = true, contextWindowTokens = 32_768,
            ),
            tier = ModelHardwareTier.GpuRecommended,
            minRamGB = 16.0,
            isDefault = false,
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-Coder-7B-Instruct-GGUF",
        ),

        // ── Compact chat + coder: Qwen2.5-Coder 1.5B Instruct ───────────────
        ModelCatalogEntry(
            id = "qwen2_5-coder-1_5b-q4_k_m",
            displayName = "Qwen2.5-Coder 1.5B (Q4_K_M)",
            description = "Compact chat + coder model (Instruct weights). Fast on-device chat for" +
                " mid-range phones and the web tab; also strong at code and FIM autocomplete.",
            family = "qwen2.5-coder",
            task = ModelTask.CHAT,
            sizeBytes = 1_117_320_768L,
            sha256 = "cc324af070c2ecbfd324a30884d2f951a7ff756aba85cb811a6ec436933bb046",
            downloadUrls = listOf(
                "https://huggingface.co/Qwen/Qwen2.5-Coder-1.5B-Instruct-GGUF/resolve/f86cb2c1fa58255f8052cc32aeede1b7482d4361/qwen2.5-coder-1.5b-instruct-q4_k_m.gguf",
                "https://huggingface.co/Qwen/Qwen2.5-Coder-1.5B-Instruct-GGUF/resolve/main/qwen2.5-coder-1.5b-instruct-q4_k_m.gguf",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = true, toolUse = true, code = true, contextWindowTokens = 16_384,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 4.0,
            isDefault = true,
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-Coder-1.5B-Instruct-GGUF",
        ),

        // ── Mobile / web default: Qwen2.5-Coder 0.5B Instruct (~491 MB) ─────
        ModelCatalogEntry(
            id = "qwen2_5-coder-0_5b-q4_k_m",
            displayName = "Qwen2.5-Coder 0.5B (Q4_K_M)",
            description = "Pocket-sized chat + coder model (Instruct weights, ~491 MB)." +
                " The shipped mobile/web default: runs on old and new phones and in a" +
                " browser tab. First launch offers a one-tap install so local chat works" +
                " out of the box.",
            family = "qwen2.5-coder",
            task = ModelTask.CHAT,
            sizeBytes = 491_400_064L,
            sha256 = "1d9614638d18024d0fbb36575a15f1302a3adf044df10345688ec4f6e1c4ff32",
            downloadUrls = listOf(
                "https://huggingface.co/Qwen/Qwen2.5-Coder-0.5B-Instruct-GGUF/resolve/ebb2015119c907b064c512bf053e945850b5875f/qwen2.5-coder-0.5b-instruct-q4_k_m.gguf",
                "https://huggingface.co/Qwen/Qwen2.5-Coder-0.5B-Instruct-GGUF/resolve/main/qwen2.5-coder-0.5b-instruct-q4_k_m.gguf",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = true, toolUse = true, code = false, contextWindowTokens = 16_384,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 2.0,
            isDefault = true,
            inTinyStack = true,
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-Coder-0.5B-Instruct-GGUF",
        ),

        // ── Default embeddings specialist: bge-small-en v1.5 INT8 ONNX ──────
        ModelCatalogEntry(
            id = "bge-small-en-v1_5-int8",
            displayName = "BGE small en v1.5 (INT8 ONNX)",
            description = "Default embeddings specialist. 33 MB, ~5 ms / chunk, MTEB avg 62.17.",
            family = "bge",
            task = ModelTask.EMBEDDING,
            sizeBytes = 34_014_426L,
            sha256 = "6c9c6101a956d62dfb5e7190c538226c0c5bb9cb27b651234b6df063ee7dbfe4",
            downloadUrls = listOf(
                "https://huggingface.co/Xenova/bge-small-en-v1.5/resolve/ea104dacec62c0de699686887e3f920caeb4f3e3/onnx/model_quantized.onnx",
                "https://huggingface.co/Xenova/bge-small-en-v1.5/resolve/main/onnx/model_quantized.onnx",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = false, toolUse = false, code = false, contextWindowTokens = 512,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 1.0,
            isDefault = true,
            siblingProbes = listOf(
                "tokenizer.json",
                "tokenizer_config.json",
                "special_tokens_map.json",
                "config.json",
            ),
            license = ModelLicense.UNKNOWN,
            sourceUrl = "https://huggingface.co/Xenova/bge-small-en-v1.5",
        ),

        // ── Long-context embeddings: nomic-embed-text v1.5 FP16 ONNX (~261 MiB)
        ModelCatalogEntry(
            id = "nomic-embed-text-v1_5-fp16",
            displayName = "Nomic Embed Text v1.5 (FP16)",
            description = "Longer-context (8k) embeddings with Matryoshka dims. Better recall for big files.",
            family = "nomic-embed",
            task = ModelTask.EMBEDDING,
            sizeBytes = 273_859_028L,
            sha256 = "cf5b5a86edb00f895561803cfc04729090a958340b8ca2ad76c143f565f6bb04",
            downloadUrls = listOf(
                "https://huggingface.co/nomic-ai/nomic-embed-text-v1.5/resolve/e9b6763023c676ca8431644204f50c2b100d9aab/onnx/model_fp16.onnx",
                "https://huggingface.co/nomic-ai/nomic-embed-text-v1.5/resolve/main/onnx/model_fp16.onnx",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = false, toolUse = false, code = false, contextWindowTokens = 8_192,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 2.0,
            isDefault = false,
            siblingProbes = listOf(
                "tokenizer.json",
                "tokenizer_config.json",
                "special_tokens_map.json",
                "config.json",
            ),
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/nomic-ai/nomic-embed-text-v1.5",
        ),

        // ── Default reranker specialist: jina-reranker-v1-tiny-en ONNX ──────
        ModelCatalogEntry(
            id = "jina-reranker-v1-tiny-en-onnx",
            displayName = "Jina reranker v1 tiny (ONNX)",
            description = "Cross-encoder reranker. 33 MB, < 20 ms / pair, default reranker specialist.",
            family = "jina-reranker",
            task = ModelTask.RERANKER,
            sizeBytes = 33_424_854L,
            sha256 = "5fa8508528828b4ad9bc97c97b6e020984e3b745fbcb53f0a907e68704f8a18a",
            downloadUrls = listOf(
                "https://huggingface.co/jinaai/jina-reranker-v1-tiny-en/resolve/aca45de6945b5dc6399abcd2a9c55ded5dc9111f/onnx/model_quantized.onnx",
                "https://huggingface.co/jinaai/jina-reranker-v1-tiny-en/resolve/main/onnx/model_quantized.onnx",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = false, toolUse = false, code = false, contextWindowTokens = 512,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 1.0,
            isDefault = true,
            siblingProbes = listOf(
                "tokenizer.json",
                "tokenizer_config.json",
                "special_tokens_map.json",
                "config.json",
            ),
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/jinaai/jina-reranker-v1-tiny-en",
        ),

        // ── Default classifier specialist: ModernBERT-base INT8 ONNX ────────
        ModelCatalogEntry(
            id = "modernbert-base-int8",
            displayName = "ModernBERT base (INT8 ONNX)",
            description = "Default classifier specialist. 8k ctx, single-pass classification < 50 ms.",
            family = "modernbert",
            task = ModelTask.CLASSIFIER,
            sizeBytes = 151_074_463L,
            sha256 = "fba16e64c4df66d18dcbd14988354cb062f7fc7ba3a9d58b81881c81b9e99dac",
            downloadUrls = listOf(
                "https://huggingface.co/answerdotai/ModernBERT-base/resolve/8949b909ec900327062f0ebf497f51aef5e6f0c8/onnx/model_quantized.onnx",
                "https://huggingface.co/answerdotai/ModernBERT-base/resolve/main/onnx/model_quantized.onnx",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = false, toolUse = false, code = false, contextWindowTokens = 8_192,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 1.0,
            isDefault = true,
            siblingProbes = listOf(
                "tokenizer.json",
                "tokenizer_config.json",
                "special_tokens_map.json",
                "config.json",
            ),
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/answerdotai/ModernBERT-base",
        ),

        // ── Optional small summarizer (for B4 auto-summary turns) ───────────
        ModelCatalogEntry(
            id = "smollm2-1_7b-instruct-q4_k_m",
            displayName = "SmolLM2 1.7B Instruct (Q4_K_M)",
            description = "Dedicated summarizer for B4 auto-summary turns. Long-doc training, < 1 s.",
            family = "smollm2",
            task = ModelTask.SUMMARIZER,
            sizeBytes = 1_055_609_536L,
            sha256 = "decd2598bc2c8ed08c19adc3c8fdd461ee19ed5708679d1c54ef54a5a30d4f33",
            downloadUrls = listOf(
                "https://huggingface.co/HuggingFaceTB/SmolLM2-1.7B-Instruct-GGUF/resolve/2d4a76a30b4af41ecd395c35725ac11688d4cfe4/smollm2-1.7b-instruct-q4_k_m.gguf",
                "https://huggingface.co/HuggingFaceTB/SmolLM2-1.7B-Instruct-GGUF/resolve/main/smollm2-1.7b-instruct-q4_k_m.gguf",
            ),
            capabilities = ModelCatalogCapabilities(
                chat = true, toolUse = false, code = false, contextWindowTokens = 8_192,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 3.0,
            isDefault = false,
            license = ModelLicense.APACHE_2,
            sourceUrl = "https://huggingface.co/HuggingFaceTB/SmolLM2-1.7B-Instruct-GGUF",
        ),
    )

    /** The first entry flagged as default. */
    val default: ModelCatalogEntry = all.first { it.isDefault }

    /** The entries flagged as part of the tiny stack, in catalog order. */
    val TINY_STACK: List<ModelCatalogEntry> = all.filter { it.inTinyStack }

    /** Combined size of [TINY_STACK] in bytes. */
    val tinyStackTotalBytes: Long = TINY_STACK.sumOf { it.sizeBytes }

    /** Find a model by id. Returns null if the id is unknown. */
    fun findById(id: String): ModelCatalogEntry? = all.firstOrNull { it.id == id }

    /** Models for a given task family. */
    fun forTask(task: ModelTask): List<ModelCatalogEntry> = all.filter { it.task == task }

    /**
     * Pick the right specialist for [task] given what's installed. Tiny-stack
     * specialists beat full-tier specialists when both are present.
     */
    fun bestFor(task: ModelTask, installedIds: Set<String>): ModelCatalogEntry? {
        // The candidates keep catalog order, and three checks run in turn. First, an installed
        // tiny-stack entry. Second, any installed entry. Third, the first tiny-stack entry whether
        // or not it is installed. Example for CHAT: with {"qwen2_5-coder-3b-q4_k_m",
        // "qwen2_5-coder-0_5b-q4_k_m"} installed, the first check returns the 0.5B model, even
        // though the 3B is listed earlier. With only the 3B installed, the first check finds
        // nothing because the 3B sets `inTinyStack = false`, so the second check returns the 3B. A
        // non-null result may therefore be a model that is not installed, and the result is null
        // only when the task has no tiny-stack candidate.
        val candidates = forTask(task)
        return candidates.firstOrNull { it.id in installedIds && it.inTinyStack }
            ?: candidates.firstOrNull { it.id in installedIds }
            ?: candidates.firstOrNull { it.inTinyStack } // first-fit suggestion for downloads
    }
}
