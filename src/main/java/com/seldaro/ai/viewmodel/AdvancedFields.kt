/*
 * Declares the whole advanced editor as data: an ordered list of named sections, each holding
 * AdvancedField entries that tie a JSON pointer into the training spec draft to a label and a
 * control kind. The editor reads a value through a field's display and writes edited text back
 * through its parse, and the kind given here decides how that text is stored. CHOICE fields take
 * their option lists from SpecValues. The range and defaultText strings are only shown to the
 * user; parse never checks them.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecValues

/**
 * The editable fields of the advanced editor, grouped by section. Hints are
 * descriptive only.
 */
internal object AdvancedFields {

    /**
     * Sections and fields keep the order they are listed in, so this order is the order the editor
     * shows them in. Each pointer appears only once. INT and NUMBER fields parse the same way:
     * text shaped like a JSON number is stored bare, and any other text is stored as a string. For
     * example, on the batch size field, "8" becomes the number 8, while "auto", its default hint,
     * stays the string "auto". Hints such as "not with epochs" or "needs baseline" describe rules
     * between fields that nothing here enforces.
     */
    val GROUPS: List<Pair<String, List<AdvancedField>>> = listOf(
        "Length" to listOf(
            AdvancedField("/hyperparameters/epochs", "Epochs", FieldKind.NUMBER, range = "(0, 100]"),
            AdvancedField("/hyperparameters/max_steps", "Max steps", FieldKind.INT, range = "≥ 1; not with epochs"),
            AdvancedField("/dataset/max_train_examples", "Max train examples", FieldKind.INT, range = "≥ 1 (seeded subsample)"),
        ),
        "Optimisation" to listOf(
            AdvancedField("/hyperparameters/learning_rate", "Learning rate", FieldKind.NUMBER, range = "(0, 0.01]"),
            AdvancedField("/hyperparameters/lr_scheduler", "LR scheduler", FieldKind.CHOICE, choices = SpecValues.SCHEDULERS),
            AdvancedField("/hyperparameters/warmup_ratio", "Warmup ratio", FieldKind.NUMBER, range = "[0, 0.5]"),
            AdvancedField("/hyperparameters/warmup_steps", "Warmup steps", FieldKind.INT, range = "≥ 0; not with warmup ratio"),
            AdvancedField("/hyperparameters/per_device_batch_size", "Batch size per device", FieldKind.INT, range = "1–512, or \"auto\"", defaultText = "auto"),
            AdvancedField("/hyperparameters/gradient_accumulation_steps", "Gradient accumulation", FieldKind.INT, range = "1–1024"),
            AdvancedField("/hyperparameters/optimizer", "Optimizer", FieldKind.CHOICE, choices = SpecValues.OPTIMIZERS),
            AdvancedField("/hyperparameters/weight_decay", "Weight decay", FieldKind.NUMBER, range = "[0, 1]"),
            AdvancedField("/hyperparameters/max_grad_norm", "Max grad norm", FieldKind.NUMBER, range = "(0, 1000]"),
            AdvancedField("/hyperparameters/precision", "Precision", FieldKind.CHOICE, choices = SpecValues.PRECISIONS),
            AdvancedField("/hyperparameters/gradient_checkpointing", "Gradient checkpointing", FieldKind.BOOL),
            AdvancedField("/hyperparameters/seed", "Seed", FieldKind.INT, range = "0–2147483647", defaultText = "42"),
        ),
        "Adapter" to listOf(
            AdvancedField("/method/lora/r", "LoRA rank r", FieldKind.INT, range = "1–512", defaultText = "16"),
            AdvancedField("/method/lora/alpha", "LoRA alpha", FieldKind.NUMBER, range = "(0, 4096]; default 2r"),
            AdvancedField("/method/lora/dropout", "LoRA dropout", FieldKind.NUMBER, range = "[0, 0.5]", defaultText = "0.05"),
            AdvancedField("/method/lora/use_rslora", "rsLoRA", FieldKind.BOOL),
            AdvancedField("/method/quantization/quant_type", "QLoRA quant type", FieldKind.CHOICE, choices = SpecValues.QUANT_TYPES),
            AdvancedField("/method/quantization/double_quant", "QLoRA double quant", FieldKind.BOOL),
            AdvancedField("/method/preference/beta", "Preference beta", FieldKind.NUMBER, range = "(0, 10]", defaultText = "0.1"),
            AdvancedField("/method/preference/loss_type", "Preference loss", FieldKind.CHOICE, choices = SpecValues.PREFERENCE_LOSS_TYPES),
            AdvancedField("/method/kto/desirable_weight", "KTO desirable weight", FieldKind.NUMBER, range = "(0, 100]"),
            AdvancedField("/method/kto/undesirable_weight", "KTO undesirable weight", FieldKind.NUMBER, range = "(0, 100]"),
        ),
        "Data" to listOf(
            AdvancedField("/dataset/max_seq_len", "Max sequence length", FieldKind.INT, range = "128–131072", defaultText = "2048"),
            AdvancedField("/dataset/overlength", "Over-length rows", FieldKind.CHOICE, choices = SpecValues.OVERLENGTH),
            AdvancedField("/dataset/loss_on", "Loss on", FieldKind.CHOICE, choices = SpecValues.LOSS_ON),
            AdvancedField("/dataset/packing", "Packing", FieldKind.BOOL),
            AdvancedField("/dataset/dedupe", "Remove duplicates", FieldKind.BOOL),
        ),
        "Evaluation" to listOf(
            AdvancedField("/evaluation/eval_every_steps", "Eval every N steps", FieldKind.INT, range = "≥ 1", defaultText = "50"),
            AdvancedField("/evaluation/baseline", "Baseline eval before step 1", FieldKind.BOOL),
            AdvancedField("/evaluation/gate/max_eval_loss", "Gate: max eval loss", FieldKind.NUMBER, range = "(0, 100]"),
            AdvancedField("/evaluation/gate/min_improvement_pct", "Gate: min improvement %", FieldKind.NUMBER, range = "[0, 100]; needs baseline"),
        ),
        "Checkpoints" to listOf(
            AdvancedField("/checkpointing/save_every_steps", "Checkpoint every N steps", FieldKind.INT, range = "≥ 10", defaultText = "100"),
            AdvancedField("/checkpointing/keep_last", "Keep last N checkpoints", FieldKind.INT, range = "1–10", defaultText = "2"),
        ),
        "Runtime" to listOf(
            AdvancedField("/runtime/memory_limit_bytes", "Memory limit (bytes)", FieldKind.INT, range = "≥ 1 GiB; default MemTotal − reserve"),
            AdvancedField("/runtime/auto_resume", "Resume automatically", FieldKind.BOOL),
            AdvancedField("/runtime/max_auto_resumes", "Max automatic resumes", FieldKind.INT, range = "0–5", defaultText = "3"),
            AdvancedField("/runtime/priority", "Queue priority", FieldKind.INT, range = "−10–10", defaultText = "0"),
        ),
    )

    /**
     * Flattens the sections in order into one list of 40 fields. It starts with the three Length
     * fields and ends with the Runtime priority field. A lookup by pointer or by position
     * therefore needs no knowledge of the sections.
     */
    val ALL: List<AdvancedField> = GROUPS.flatMap { it.second }
}
