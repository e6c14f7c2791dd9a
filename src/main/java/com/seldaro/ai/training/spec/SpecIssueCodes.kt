/*
 * Defines the fixed string identifiers that a SpecIssue carries in its code field, grouped by the
 * kind of rule that raises them. The three sets L0, L1 and L2 gather these constants by level:
 * JSON parsing, schema rules (including number precision and the version gate), and cross-field
 * rules. Every constant here is in exactly one of the three sets, and the sets share no value.
 */
package com.seldaro.ai.training.spec

/**
 * Stable `SpecIssue.code` identifiers.
 */
object SpecIssueCodes {
    // JSON-level ----------------------------------------------------------------
    const val JSON_INVALID: String = "json_invalid"
    /**
     * The value string, not the Kotlin name, is what a serialized SpecIssue holds in its code
     * field, so editing a value changes the output while renaming a constant does not; each value
     * here is its constant's name in lower case.
     */
    const val JSON_DUPLICATE_KEY: String = "json_duplicate_key"
    /**
     * As a const val, each value is inlined into compiled callers, so changing one needs those
     * callers rebuilt.
     */
    const val JSON_LONE_SURROGATE: String = "json_lone_surrogate"

    // schema rules --------------------------------------------------------------
    const val UNKNOWN_PROPERTY: String = "unknown_property"
    /**
     * Membership in L0, L1 or L2 is kept by hand in the sets below, so a new constant must also be
     * added to one of them or it belongs to none.
     */
    const val REQUIRED_MISSING: String = "required_missing"
    const val TYPE_MISMATCH: String = "type_mismatch"
    const val ENUM_INVALID: String = "enum_invalid"
    const val CONST_MISMATCH: String = "const_mismatch"
    const val PATTERN_MISMATCH: String = "pattern_mismatch"
    const val OUT_OF_RANGE: String = "out_of_range"
    const val LENGTH_INVALID: String = "length_invalid"
    const val ARRAY_INVALID: String = "array_invalid"
    const val VARIANT_INVALID: String = "variant_invalid"

    // number policy -------------------------------------------------------------
    const val NUMBER_PRECISION: String = "number_precision"

    // version gate --------------------------------------------------------------
    const val SPEC_VERSION_UNSUPPORTED: String = "spec_version_unsupported"
    /**
     * NUMBER_PRECISION and both version-gate codes sit under their own headings here but are
     * members of L1, not of separate sets.
     */
    const val SPEC_REVISION_UNSUPPORTED: String = "spec_revision_unsupported"

    // cross-field rules ---------------------------------------------------------
    const val GATE_NEEDS_BASELINE: String = "gate_needs_baseline"
    /**
     * Cross-field codes are spread over three blank-line groups, and all of them are in L2; the
     * order inside L2 differs from the order here, which does not matter for a set.
     */
    const val REGISTER_NEEDS_GGUF: String = "register_needs_gguf"
    const val CPU_REQUIRES_OPTIN: String = "cpu_requires_optin"
    const val INIT_ADAPTER_ADAPTER_MISMATCH: String = "init_adapter_adapter_mismatch"
    const val BACKEND_OBJECTIVE_UNSUPPORTED: String = "backend_objective_unsupported"
    const val ORPO_EXPERIMENTAL: String = "orpo_experimental"
    const val SAMPLES_NEED_EVAL: String = "samples_need_eval"
    const val CHECKPOINT_NEVER: String = "checkpoint_never"
    const val LOSS_ON_FORMAT_MISMATCH: String = "loss_on_format_mismatch"
    const val PACKING_WITH_PREFERENCE: String = "packing_with_preference"

    const val OBJECTIVE_FORMAT_MISMATCH: String = "objective_format_mismatch"
    const val EPOCHS_XOR_MAX_STEPS: String = "epochs_xor_max_steps"
    const val WARMUP_XOR: String = "warmup_xor"
    const val TEXT_CANNOT_MASK: String = "text_cannot_mask"
    const val OPTIMIZER_BACKEND_UNSUPPORTED: String = "optimizer_backend_unsupported"
    const val GGUF_LORA_INCOMPATIBLE: String = "gguf_lora_incompatible"

    const val EVAL_NONE_WITH_GATE: String = "eval_none_with_gate"
    const val MULTI_DEVICE_UNSUPPORTED: String = "multi_device_unsupported"
    const val UNPINNED_REVISION: String = "unpinned_revision"
    const val LORA_PARAMS_IGNORED: String = "lora_params_ignored"
    const val QUANTIZATION_IGNORED: String = "quantization_ignored"
    const val ALPACA_COLUMNS_IGNORED: String = "alpaca_columns_ignored"
    /**
     * This is a different string from ORPO_EXPERIMENTAL above; both are L2 members, so a check
     * must compare the exact value.
     */
    const val ORPO_REQUIRES_EXPERIMENTAL: String = "orpo_requires_experimental"
    const val MLX_PREFERENCE_REQUIRES_EXPERIMENTAL: String = "mlx_preference_requires_experimental"

    /** JSON-level issue codes. */
    val L0: Set<String> = setOf(JSON_INVALID, JSON_DUPLICATE_KEY, JSON_LONE_SURROGATE)

    /** Schema-rule issue codes. */
    val L1: Set<String> =
        setOf(
            UNKNOWN_PROPERTY, REQUIRED_MISSING, TYPE_MISMATCH, ENUM_INVALID,
            CONST_MISMATCH, PATTERN_MISMATCH, OUT_OF_RANGE, LENGTH_INVALID,
            ARRAY_INVALID, VARIANT_INVALID, NUMBER_PRECISION,
            SPEC_VERSION_UNSUPPORTED, SPEC_REVISION_UNSUPPORTED,
        )

    /** Cross-field issue codes. */
    val L2: Set<String> =
        setOf(
            OBJECTIVE_FORMAT_MISMATCH, EPOCHS_XOR_MAX_STEPS, WARMUP_XOR, TEXT_CANNOT_MASK,
            LOSS_ON_FORMAT_MISMATCH, PACKING_WITH_PREFERENCE,
            ORPO_REQUIRES_EXPERIMENTAL, MLX_PREFERENCE_REQUIRES_EXPERIMENTAL,
            BACKEND_OBJECTIVE_UNSUPPORTED, OPTIMIZER_BACKEND_UNSUPPORTED,
            GGUF_LORA_INCOMPATIBLE, REGISTER_NEEDS_GGUF, CPU_REQUIRES_OPTIN,
            GATE_NEEDS_BASELINE, EVAL_NONE_WITH_GATE, INIT_ADAPTER_ADAPTER_MISMATCH,
            MULTI_DEVICE_UNSUPPORTED, UNPINNED_REVISION, LORA_PARAMS_IGNORED,
            QUANTIZATION_IGNORED, SAMPLES_NEED_EVAL, CHECKPOINT_NEVER,
            ALPACA_COLUMNS_IGNORED, ORPO_EXPERIMENTAL,
        )
}
