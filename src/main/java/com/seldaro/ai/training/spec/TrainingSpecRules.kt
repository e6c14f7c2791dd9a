/*
 * Validates a training spec held as a JSON tree by applying cross-field rules between its blocks
 * and collecting every problem found, rather than stopping at the first. The check entry point
 * reads each top-level block once through the typed accessors at the bottom, derives a few shared
 * values, then runs the rules in sequence. Each rule appends a SpecIssue with a JSON pointer, a
 * code, a severity, a message and usually a hint. Source-revision warnings go through the unpinned
 * helper, which writes into the same list. Nothing is mutated besides that local list, so calls
 * need no ordering.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The cross-field rules the schema cannot express, plus the warnings.
 *
 * Pure functions over the document.
 */
object TrainingSpecRules {

    /**
     * Returns the issues in the order the rules run: every ERROR rule comes before the first
     * WARNING, and the single INFO comes last. An empty list means no rule fired.
     */
    fun check(spec: JsonObject): List<SpecIssue> {
        val issues = mutableListOf<SpecIssue>()
        // A block that is absent or not a JSON object reads as null, and every rule that depends
        // on it is then skipped rather than reported.
        val base = spec.objAt("base_model")
        val dataset = spec.objAt("dataset")
        val method = spec.objAt("method")
        val hyper = spec.objAt("hyperparameters")
        val evaluation = spec.objAt("evaluation")
        val checkpointing = spec.objAt("checkpointing")
        val output = spec.objAt("output")
        val runtime = spec.objAt("runtime")

        val format = dataset?.stringAt("format")
        val objective = method?.stringAt("objective")
        val adapter = method?.stringAt("adapter")
        val backend = runtime?.stringAt("backend")
        // Only a JSON boolean true opts in; a missing key, false, or the string "true" all leave
        // this false.
        val experimental = method?.boolAt("allow_experimental") == true
        val lossOn = dataset?.stringAt("loss_on")
        val evalSource = dataset?.objAt("eval")?.stringAt("source")
        // Holds only the artifacts the spec lists explicitly. The register rule further down uses
        // the defaults instead when none are listed.
        val wantedArtifacts = output?.stringListAt("artifacts").orEmpty()
        // A null objective is not in the set, so a spec without method.objective never counts as
        // preference training.
        val preference = objective in setOf("dpo", "kto", "orpo")

        // The objective and the data have to agree, or the trainer has nothing to fit.
        if (objective != null && format != null) {
            // An objective absent from the map yields null, and the format check is skipped for
            // it.
            val allowed = SpecValues.FORMATS_FOR_OBJECTIVE[objective]
            if (allowed != null && format !in allowed) {
                issues += SpecIssue(
                    "/method/objective", "objective_format_mismatch", IssueSeverity.ERROR,
                    "objective '$objective' cannot train on dataset format '$format'",
                    "$objective needs dataset.format ${allowed.joinToString(" or ")}",
                )
            }
        }

        // Both halves of one thing set: a contradiction, not a preference.
        hyper?.let {
            // Only key presence is tested, so even an explicit null value for either key counts as
            // set.
            if (it.containsKey("epochs") && it.containsKey("max_steps")) {
                issues += SpecIssue(
                    "/hyperparameters", "epochs_xor_max_steps", IssueSeverity.ERROR,
                    "hyperparameters sets both epochs and max_steps",
                    "keep one: epochs for a pass count, max_steps for an exact step budget",
                )
            }
            if (it.containsKey("warmup_ratio") && it.containsKey("warmup_steps")) {
                issues += SpecIssue(
                    "/hyperparameters", "warmup_xor", IssueSeverity.ERROR,
                    "hyperparameters sets both warmup_ratio and warmup_steps",
                    "keep one of them",
                )
            }
        }

        // loss_on names what to mask, and a raw text file has no prompt to mask.
        if (format == "text" && lossOn != null && lossOn != "all") {
            // A text format with loss_on absent passes, and so does one with loss_on set to "all".
            issues += SpecIssue(
                "/dataset/loss_on", "text_cannot_mask", IssueSeverity.ERROR,
                "format 'text' has no prompt to mask, so loss_on must be 'all' (it is '$lossOn')",
                "remove loss_on or set it to \"all\"",
            )
        }

        // Which loss_on value is meaningful depends on the format.
        if (lossOn == "assistant" && format in setOf("prompt_completion", "alpaca") ||
            lossOn == "completion" && format == "chat"
        ) {
            // The && pairs bind before the ||, so the rule fires for "assistant" with
            // prompt_completion or alpaca, or for "completion" with chat. For example, loss_on
            // "assistant" with format alpaca errors, and the hint suggests the alpaca default.
            issues += SpecIssue(
                "/dataset/loss_on", "loss_on_format_mismatch", IssueSeverity.ERROR,
                "loss_on '$lossOn' does not apply to format '$format'",
                "use \"${SpecValues.Defaults.lossOn(format)}\" (the default for $format) or remove loss_on",
            )
        }

        // Packing is not allowed with the preference objectives.
        if (preference && dataset != null && dataset.boolAt("packing") == true) {
            // Packing must be the boolean true to fire; a missing key or false passes.
            issues += SpecIssue(
                "/dataset/packing", "packing_with_preference", IssueSeverity.ERROR,
                "packing cannot be used with $objective",
                "set dataset.packing to false",
            )
        }

        // ORPO is experimental and has to be opted into.
        if (objective == "orpo" && !experimental) {
            // An ORPO spec on MLX without opt-in gets both this error and the MLX preference error
            // below.
            issues += SpecIssue(
                "/method/objective", "orpo_requires_experimental", IssueSeverity.ERROR,
                "ORPO is experimental and needs method.allow_experimental: true",
                "set method.allow_experimental to true",
            )
        }
        // DPO and ORPO on MLX are allowed once experimental is set, unlike KTO, which the next
        // rule rejects whatever the opt-in.
        if (backend == "mlx" && objective in setOf("dpo", "orpo") && !experimental) {
            // The MLX preference backend is the third-party mlx-lm-lora package.
            issues += SpecIssue(
                "/method/objective", "mlx_preference_requires_experimental", IssueSeverity.ERROR,
                "$objective on MLX runs through the third-party mlx-lm-lora and needs method.allow_experimental: true",
                "set method.allow_experimental to true, or train on an hf-* backend",
            )
        }
        // KTO is rejected on MLX even when allow_experimental is true.
        if (backend == "mlx" && objective == "kto") {
            issues += SpecIssue(
                "/method/objective", "backend_objective_unsupported", IssueSeverity.ERROR,
                "KTO is not available on MLX",
                "train KTO on an hf-* backend (e.g. a remote CUDA target)",
            )
        }
        // The 8-bit optimizer is rejected on either of these two backends, and every other
        // optimizer value passes.
        if (backend == "mlx" || backend == "hf-cpu") {
            val optimizer = hyper?.stringAt("optimizer")
            if (optimizer == "adamw_8bit") {
                issues += SpecIssue(
                    "/hyperparameters/optimizer", "optimizer_backend_unsupported", IssueSeverity.ERROR,
                    "adamw_8bit needs bitsandbytes on CUDA; it is not available on $backend",
                    "use \"adamw\" or \"auto\"",
                )
            }
        }

        // An unmerged gguf_lora export cannot be produced from these setups.
        if ("gguf_lora" in wantedArtifacts) {
            // Collects every reason that applies, so DoRA on MLX reports "DoRA, the MLX backend"
            // in a single issue.
            val unsupported = buildList {
                if (adapter == "dora") add("DoRA")
                if (method?.objAt("lora")?.boolAt("use_rslora") == true) add("rsLoRA")
                if (adapter == "full") add("a full fine-tune")
                if (backend == "mlx") add("the MLX backend")
            }
            // One issue is raised however many reasons were found, and none when the list is
            // empty.
            if (unsupported.isNotEmpty()) {
                issues += SpecIssue(
                    "/output/artifacts", "gguf_lora_incompatible", IssueSeverity.ERROR,
                    "gguf_lora cannot be produced with ${unsupported.joinToString(", ")}",
                    "merge first: request gguf_q4_k_m (or another merged gguf_*) instead of gguf_lora",
                )
            }
        }

        // Registering a chat model needs a GGUF artifact; the default artifacts apply
        // when output lists none.
        val registers = output?.boolAt("register") ?: true
        // A missing output block, or a non-boolean register or non-string task, falls back to
        // registering as a chat model.
        val task = output?.stringAt("task") ?: "chat"
        // An artifacts key that is absent or not an array falls back to the defaults. An explicit
        // empty array stays empty and so has no gguf_ entry.
        val effectiveArtifacts = output?.stringListAt("artifacts") ?: SpecValues.Defaults.ARTIFACTS
        // The match is on the "gguf_" prefix, so any GGUF variant satisfies it, including
        // gguf_lora.
        if (registers && task == "chat" && effectiveArtifacts.none { it.startsWith("gguf_") }) {
            issues += SpecIssue(
                "/output/artifacts", "register_needs_gguf", IssueSeverity.ERROR,
                "registering a chat model needs at least one GGUF artifact",
                "add \"gguf_q4_k_m\" to output.artifacts, or set output.register to false",
            )
        }

        // CPU training has to be opted into with require_accelerator: false.
        if (backend == "hf-cpu" && runtime.boolAt("require_accelerator") != false) {
            issues += SpecIssue(
                "/runtime/backend", "cpu_requires_optin", IssueSeverity.ERROR,
                "hf-cpu trains without an accelerator; that needs runtime.require_accelerator: false",
                "set runtime.require_accelerator to false (CPU training is slow and suits bases of 0.6B or less)",
            )
        }

        // Asking for an improvement against a thing that was never measured is a request
        // the run cannot answer.
        val gate = evaluation?.objAt("gate")
        // Only an explicit baseline false fires here, and a missing baseline key passes.
        if (gate?.containsKey("min_improvement_pct") == true && evaluation.boolAt("baseline") == false) {
            issues += SpecIssue(
                "/evaluation/gate/min_improvement_pct", "gate_needs_baseline", IssueSeverity.ERROR,
                "gate.min_improvement_pct compares against the baseline, but evaluation.baseline is false",
                "set evaluation.baseline to true, or gate on max_eval_loss instead",
            )
        }

        // Any gate object, even an empty one, needs an eval source other than "none".
        if (gate != null && evalSource == "none") {
            issues += SpecIssue(
                "/evaluation/gate", "eval_none_with_gate", IssueSeverity.ERROR,
                "an eval gate needs an eval set, but dataset.eval is none",
                "use an eval split, or remove evaluation.gate",
            )
        }

        // Only the presence of an init_adapter object is tested; its contents are not read.
        if (spec.objAt("init_adapter") != null && adapter == "full") {
            issues += SpecIssue(
                "/init_adapter", "init_adapter_adapter_mismatch", IssueSeverity.ERROR,
                "init_adapter continues an adapter, which a full fine-tune does not train",
                "use adapter lora/dora/qlora, or continue from merged weights with base_model {source: registry}",
            )
        }

        // v1 trains on one device.
        val devices = runtime?.get("devices")
        // A non-array value such as "auto", or a one-element array, passes; for example, [0, 1]
        // gives size 2 and fails.
        if (devices is JsonArray && devices.size > 1) {
            issues += SpecIssue(
                "/runtime/devices", "multi_device_unsupported", IssueSeverity.ERROR,
                "v1 trains on one device; runtime.devices lists ${devices.size}",
                "list a single device index, or use \"auto\"",
            )
        }

        // Sources pulled from hf are warned about unless they pin a commit revision.
        base?.let { source ->
            if (source.stringAt("source") == "hf") unpinned(source, "/base_model", issues)
        }
        // The train and eval sources are checked the same way as the base model, each under its
        // own pointer, so up to three unpinned warnings can be raised.
        dataset?.objAt("train")?.let { source ->
            if (source.stringAt("source") == "hf") unpinned(source, "/dataset/train", issues)
        }
        dataset?.objAt("eval")?.let { source ->
            if (source.stringAt("source") == "hf") unpinned(source, "/dataset/eval", issues)
        }

        // The block exists and is ignored: the spec says one thing and the run does
        // another, and nothing fails to show it.
        if (method?.objAt("lora") != null && adapter == "full") {
            issues += SpecIssue(
                "/method/lora", "lora_params_ignored", IssueSeverity.WARNING,
                "method.lora is ignored by a full fine-tune",
                "remove method.lora",
            )
        }
        // A missing adapter suppresses the warning, because adapter != null is required along with
        // a non-qlora value.
        if (method?.objAt("quantization") != null && adapter != null && adapter != "qlora") {
            issues += SpecIssue(
                "/method/quantization", "quantization_ignored", IssueSeverity.WARNING,
                "method.quantization only applies to adapter qlora (this is '$adapter')",
                "remove method.quantization, or use adapter qlora",
            )
        }

        // Sampling from the eval set needs an eval set to exist.
        val fromEval = evaluation?.objAt("samples")?.longAt("from_eval") ?: 4L
        // The count defaults to 4 when samples or from_eval is absent or not an integer, so only
        // an explicit 0 silences this warning when eval is none.
        if (evalSource == "none" && fromEval > 0) {
            issues += SpecIssue(
                "/evaluation/samples/from_eval", "samples_need_eval", IssueSeverity.WARNING,
                "samples.from_eval draws $fromEval prompts from the eval set, but dataset.eval is none",
                "set evaluation.samples.from_eval to 0 and give explicit prompts, or keep an eval split",
            )
        }

        // A save interval longer than max_steps writes no intermediate checkpoint.
        val maxSteps = hyper?.longAt("max_steps")
        // With no save_every_steps the interval is 100, so a spec with max_steps 50 and no
        // checkpointing block warns. A spec without max_steps, such as one using epochs, is never
        // checked.
        val saveEvery = checkpointing?.longAt("save_every_steps") ?: 100L
        if (maxSteps != null && saveEvery > maxSteps) {
            issues += SpecIssue(
                "/checkpointing/save_every_steps", "checkpoint_never", IssueSeverity.WARNING,
                "save_every_steps ($saveEvery) exceeds max_steps ($maxSteps): no intermediate checkpoint is written",
                "lower checkpointing.save_every_steps so an interrupted run can resume",
            )
        }

        dataset?.let {
            // A missing format suppresses the warning, so only an explicit non-alpaca format fires
            // it.
            if (it.objAt("alpaca_columns") != null && format != null && format != "alpaca") {
                issues += SpecIssue(
                    "/dataset/alpaca_columns", "alpaca_columns_ignored", IssueSeverity.WARNING,
                    "dataset.alpaca_columns only applies to format alpaca (this is '$format')",
                    "remove dataset.alpaca_columns",
                )
            }
        }

        if (objective == "orpo") {
            // The only INFO issue; it is built without a hint.
            issues += SpecIssue(
                "/method/objective", "orpo_experimental", IssueSeverity.INFO,
                "ORPO runs through trl.experimental and may change between trainer versions",
            )
        }

        return issues
    }

    /**
     * Appends a WARNING for the revision field under the given pointer unless SpecValues accepts
     * the revision as pinned. A missing revision is shown as 'main' in the message.
     */
    private fun unpinned(source: JsonObject, pointer: String, out: MutableList<SpecIssue>) {
        val revision = source.stringAt("revision")
        if (SpecValues.isPinnedRevision(revision)) return

        out += SpecIssue(
            "$pointer/revision", "unpinned_revision", IssueSeverity.WARNING,
            "revision '${revision ?: "main"}' is not a commit",
            "the resolver pins it; pin it yourself for reproducibility",
        )
    }

    // --- small accessors: each read returns null when the value has another type ------

    private fun error(path: String, code: String, message: String, hint: String? = null): SpecIssue =
        SpecIssue(path, code, IssueSeverity.ERROR, message, hint)

    private fun warning(path: String, code: String, message: String, hint: String? = null): SpecIssue =
        SpecIssue(path, code, IssueSeverity.WARNING, message, hint)

    /**
     * A missing key or any non-object value, including a JSON null, gives null.
     */
    private fun JsonObject.objAt(key: String): JsonObject? = this[key] as? JsonObject

    /**
     * Only string primitives are read, so a number 5 or a boolean gives null rather than its text.
     */
    private fun JsonObject.stringAt(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Accepts only unquoted true or false. The strict parse turns 1 into null, and the string
     * "true" is rejected by the isString test.
     */
    private fun JsonObject.boolAt(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.content?.toBooleanStrictOrNull()

    /**
     * Accepts only unquoted integers. Both 3.5 and the quoted "3" give null, as does a value
     * beyond the Long range.
     */
    private fun JsonObject.longAt(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.content?.toLongOrNull()

    /**
     * Non-string elements are dropped rather than failing the read, so ["a", 1] gives ["a"]; a
     * non-array value gives null.
     */
    private fun JsonObject.stringListAt(key: String): List<String>? =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { e -> e.isString }?.content }
}
