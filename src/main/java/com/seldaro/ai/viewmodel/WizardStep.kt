package com.seldaro.ai.viewmodel

/**
 * The steps of the guided screen.
 *
 * Each step owns a set of document pointers. Step 0 and the review step own
 * nothing.
 */
enum class WizardStep(
    val number: Int,
    val title: String,
    /** Pointer *prefixes* this step owns. */
    val pointers: List<String>,
) {
    OPEN_SPEC(0, "Open spec", emptyList()),
    WHERE(1, "Where", listOf("/runtime")),
    BASE_MODEL(2, "Base model", listOf("/base_model", "/init_adapter")),
    DATASET(3, "Dataset", listOf("/dataset")),
    METHOD(4, "Method", listOf("/method")),
    SETTINGS(
        5, "Settings",
        listOf(
            "/hyperparameters",
            "/evaluation/eval_every_steps",
            "/evaluation/baseline",
            "/evaluation/gate",
            "/checkpointing",
        ),
    ),
    OUTPUT(6, "Output", listOf("/output", "/evaluation/samples")),
    REVIEW(7, "Review", emptyList());

    /**
     * Follows declaration order, not number; null past either end.
     */
    val next: WizardStep? get() = entries.getOrNull(ordinal + 1)
    val previous: WizardStep? get() = entries.getOrNull(ordinal - 1)

    /**
     * Matches the prefix itself or a child path: "/dataset" owns "/dataset/x" but not "/datasets".
     */
    fun owns(pointer: String): Boolean =
        pointers.any { pointer == it || pointer.startsWith("$it/") }

    companion object {
        /** The step that owns [pointer], or [REVIEW] for anything unmapped. */
        fun owning(pointer: String): WizardStep =
            entries.firstOrNull { it.owns(pointer) } ?: REVIEW
    }
}
