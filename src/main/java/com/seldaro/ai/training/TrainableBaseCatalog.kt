/*
 * Holds a fixed catalog of base models that can be fine-tuned and annotates each one against a
 * host's capability report. recommendedFor resolves a single backend for the whole report and
 * checks the objective and adapter pair against it once. It then maps every catalog entry to a
 * RecommendedBase carrying a memory estimate, a fit verdict, a selectable flag and an optional
 * reason. byRepo is a separate lookup by repository name. Nothing here is mutated; ALL is a
 * read-only list built once, when the object is first initialized.
 */
package com.seldaro.ai.training

/** Static registry of bases this app can fine-tune. */
object TrainableBaseCatalog {

    /** Largest base, in parameters, offered for CPU-only training. */
    const val CPU_MAX_PARAMS = 800_000_000L

    /**
     * Each entry records its size, architecture, license, gated flag and shape figures. The
     * entries are not in strict size order, because Llama 3.2 1B follows the 1.5B models. The
     * Coder and non-Coder Qwen2.5 pairs share identical parameter counts.
     */
    val ALL = listOf(
        TrainableBase(
            repo = "HuggingFaceTB/SmolLM2-135M-Instruct",
            displayName = "SmolLM2 135M Instruct",
            paramCount = 134_515_008L,
            arch = "llama",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 576,
            numLayers = 30,
            vocabSize = 49_152,
            notes = "smoke tests and CPU-only hosts",
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-0.5B-Instruct",
            displayName = "Qwen2.5 0.5B Instruct",
            paramCount = 494_032_768L,
            arch = "qwen2",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 896,
            numLayers = 24,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "Qwen/Qwen3-0.6B",
            displayName = "Qwen3 0.6B",
            paramCount = 751_632_384L,
            arch = "qwen3",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 1024,
            numLayers = 28,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-1.5B-Instruct",
            displayName = "Qwen2.5 1.5B Instruct",
            paramCount = 1_543_714_304L,
            arch = "qwen2",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 1536,
            numLayers = 28,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-Coder-1.5B-Instruct",
            displayName = "Qwen2.5 Coder 1.5B Instruct",
            paramCount = 1_543_714_304L,
            arch = "qwen2",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 1536,
            numLayers = 28,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "meta-llama/Llama-3.2-1B-Instruct",
            displayName = "Llama 3.2 1B Instruct",
            paramCount = 1_235_814_400L,
            arch = "llama",
            license = "llama3.2",
            gated = true,
            hiddenSize = 2048,
            numLayers = 16,
            vocabSize = 128_256,
        ),
        TrainableBase(
            repo = "Qwen/Qwen3-1.7B",
            displayName = "Qwen3 1.7B",
            paramCount = 2_031_739_904L,
            arch = "qwen3",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 2048,
            numLayers = 28,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "google/gemma-2-2b-it",
            displayName = "Gemma 2 2B IT",
            paramCount = 2_614_341_888L,
            arch = "gemma2",
            license = "gemma",
            gated = true,
            hiddenSize = 2304,
            numLayers = 26,
            vocabSize = 256_000,
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-3B-Instruct",
            displayName = "Qwen2.5 3B Instruct",
            paramCount = 3_085_938_688L,
            arch = "qwen2",
            license = "qwen-research",
            gated = false,
            hiddenSize = 2048,
            numLayers = 36,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "meta-llama/Llama-3.2-3B-Instruct",
            displayName = "Llama 3.2 3B Instruct",
            paramCount = 3_212_749_824L,
            arch = "llama",
            license = "llama3.2",
            gated = true,
            hiddenSize = 3072,
            numLayers = 28,
            vocabSize = 128_256,
        ),
        TrainableBase(
            repo = "microsoft/Phi-3.5-mini-instruct",
            displayName = "Phi-3.5 mini instruct",
            paramCount = 3_821_079_552L,
            arch = "phi3",
            license = "mit",
            gated = false,
            hiddenSize = 3072,
            numLayers = 32,
            vocabSize = 32_064,
        ),
        TrainableBase(
            repo = "Qwen/Qwen3-4B",
            displayName = "Qwen3 4B",
            paramCount = 4_022_468_096L,
            arch = "qwen3",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 2560,
            numLayers = 36,
            vocabSize = 151_936,
        ),
        TrainableBase(
            repo = "mistralai/Mistral-7B-Instruct-v0.3",
            displayName = "Mistral 7B Instruct v0.3",
            paramCount = 7_248_023_552L,
            arch = "mistral",
            license = "apache-2.0",
            gated = true,
            hiddenSize = 4096,
            numLayers = 32,
            vocabSize = 32_768,
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-7B-Instruct",
            displayName = "Qwen2.5 7B Instruct",
            paramCount = 7_615_616_512L,
            arch = "qwen2",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 3584,
            numLayers = 28,
            vocabSize = 152_064,
        ),
        TrainableBase(
            repo = "Qwen/Qwen2.5-Coder-7B-Instruct",
            displayName = "Qwen2.5 Coder 7B Instruct",
            paramCount = 7_615_616_512L,
            arch = "qwen2",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 3584,
            numLayers = 28,
            vocabSize = 152_064,
        ),
        TrainableBase(
            repo = "meta-llama/Llama-3.1-8B-Instruct",
            displayName = "Llama 3.1 8B Instruct",
            paramCount = 8_030_261_248L,
            arch = "llama",
            license = "llama3.1",
            gated = true,
            hiddenSize = 4096,
            numLayers = 32,
            vocabSize = 128_256,
        ),
        TrainableBase(
            repo = "Qwen/Qwen3-8B",
            displayName = "Qwen3 8B",
            paramCount = 8_190_735_360L,
            arch = "qwen3",
            license = "apache-2.0",
            gated = false,
            hiddenSize = 4096,
            numLayers = 36,
            vocabSize = 151_936,
        ),
    )

    /**
     * Matching ignores case, so "qwen/qwen3-0.6b" finds the Qwen3 0.6B entry. It returns the first
     * match in ALL order, or null when no repo matches.
     */
    fun byRepo(repo: String): TrainableBase? = ALL.firstOrNull { it.repo.equals(repo, ignoreCase = true) }

    /**
     * Returns one RecommendedBase per ALL entry, in ALL order, including entries that cannot be
     * selected, so callers filter on allowed rather than expecting a shorter list. The defaults
     * ask for an SFT objective with a LoRA adapter and require an accelerator.
     */
    fun recommendedFor(
        report: CapabilityReport,
        objective: String = "sft",
        adapter: String = "lora",
        requireAccelerator: Boolean = true,
    ): List<RecommendedBase> {
        // The backend is resolved once and shared by every base. A null result leaves methodCheck
        // null, which makes every entry unselectable.
        val backend = report.resolveBackend("auto", requireAccelerator)
        // The method check depends only on backend, objective and adapter, never on the base, so
        // one verdict applies to all entries.
        val methodCheck = backend?.let { report.methods.check(it, objective, adapter) }
        // Reported available memory is preferred. Only when it is null does this fall back to the
        // first accelerator that reports memoryBytes. If neither exists, null is passed to the
        // verdict for every base.
        val availableBytes = report.memory.availableBytes ?: report.accelerators.firstNotNullOfOrNull { it.memoryBytes }

        // The estimate is built separately for each base from its parameter count and archHints,
        // combined with the shared objective and adapter.
        return ALL.map { base ->
            val estimate = MemoryFitEstimator.estimate(
                MemoryFitInput(
                    paramCount = base.paramCount,
                    objective = objective,
                    adapter = adapter,
                    arch = base.archHints,
                ),
            )
            // The size limit applies only on the hf-cpu backend. With CPU_MAX_PARAMS at
            // 800,000,000, Qwen3 0.6B (751,632,384) passes, while Qwen2.5 1.5B (1,543,714,304)
            // counts as too large. On any other backend, no entry is excluded for size.
            val tooLarge = backend == "hf-cpu" && base.paramCount > CPU_MAX_PARAMS
            // Being selectable needs an allowed method check and a passing size limit. The memory
            // fit verdict plays no part here, so a base can be allowed yet still be reported as
            // not fitting.
            val selectable = methodCheck?.allowed == true && !tooLarge
            val reserveBytes = report.memory.reserveBytes
            // A missing reserve is treated as zero bytes held back from the available memory.
            val fitCheck = MemoryFitEstimator.verdict(
                estimate,
                availableBytes,
                reserveBytes ?: 0L,
            )
            // The estimate and fit verdict are attached even to entries that are not allowed, so
            // callers can still show the sizes.
            RecommendedBase(
                base = base,
                backend = backend,
                adapter = adapter,
                estimate = estimate,
                fit = fitCheck,
                allowed = selectable,
                reason = when {
                    // Reasons are chosen in order: a missing backend first, then the CPU size
                    // limit for an allowed method, then the method check's own refusal.
                    backend == null -> report.backendUnavailableReason(requireAccelerator)
                    // When the method is allowed, the CPU size message is the only possible
                    // reason, and a null reason here means the entry is selectable.
                    methodCheck != null && methodCheck.allowed ->
                        if (tooLarge) "CPU training suits bases of 0.6B parameters or less" else null
                    // The method check's reason is passed through unchanged when the backend
                    // exists but the method is refused.
                    methodCheck != null -> methodCheck.reason
                    else -> null
                },
            )
        }
    }
}
