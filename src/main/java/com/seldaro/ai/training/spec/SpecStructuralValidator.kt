/*
 * Checks a parsed training spec against a fixed schema tree built from private node kinds,
 * collecting every problem as an error-severity issue instead of stopping at the first. validate
 * first rejects a non-object root, then checks spec_version against the single supported version
 * and spec_revision against the caller's supported revision, and finally walks SCHEMA through
 * check, which recurses by node kind. Each issue carries a JSON Pointer path built with
 * JsonPointer.child, so a nested problem names the exact property or array index. isNumber and
 * typeName are shared by the type checks and the messages, and are also public.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * L1: the structural checks of a training spec — known properties, required
 * sections, value types, enum vocabularies, ranges and the version gate.
 * Issue codes are those of [SpecIssueCodes.L1].
 */
object SpecStructuralValidator {

    /**
     * Schema node kinds; check matches on every one of them, so a new kind needs a matching branch
     * there.
     */
    private sealed interface Node
    /**
     * An object node: props gives each known key's schema, keys in required are reported when
     * absent, and open lets unlisted keys through instead of raising UNKNOWN_PROPERTY.
     */
    private class Obj(val props: Map<String, Node>, val required: Set<String> = emptySet(), val open: Boolean = false) : Node
    /**
     * A string, limited to the listed values when values is not null.
     */
    private class Str(val values: List<String>? = null) : Node
    /**
     * An integer with an optional inclusive lower bound; no upper bound is checked.
     */
    private class Int_(val min: Long? = null) : Node
    /**
     * A number with optional inclusive bounds on either side.
     */
    private class Num(val min: Double? = null, val max: Double? = null) : Node
    private object Bool : Node
    /**
     * An array of strings, each limited to values when given, with no entry allowed twice.
     */
    private class StrList(val values: List<String>? = null) : Node
    /**
     * Accepts any JSON value, null included, with no checks.
     */
    private object AnyValue : Node

    /**
     * Builds an object node that accepts unknown keys, so only the listed properties are checked.
     */
    private fun open(vararg props: Pair<String, Node>) = Obj(mapOf(*props), open = true)

    /**
     * validate checks spec_version on its own, so the schema accepts any value there; fields such
     * as target_modules, per_device_batch_size, devices and prompts are AnyValue as well and get
     * no structural check.
     */
    private val SCHEMA = Obj(
        mapOf(
            "spec_version" to AnyValue,
            "spec_revision" to Int_(0),
            "name" to Str(),
            "description" to Str(),
            "base_model" to Obj(
                mapOf(
                    "source" to Str(SpecValues.BASE_SOURCES), "repo" to Str(), "revision" to Str(),
                    "path" to Str(), "id" to Str(),
                ),
                required = setOf("source"),
            ),
            "init_adapter" to open(),
            "dataset" to Obj(
                mapOf(
                    "format" to Str(SpecValues.DATASET_FORMATS),
                    "train" to open("source" to Str(SpecValues.DATA_SOURCES)),
                    "eval" to open("source" to Str(SpecValues.EVAL_SOURCES)),
                    "max_seq_len" to Int_(1),
                    "overlength" to Str(SpecValues.OVERLENGTH),
                    "loss_on" to Str(SpecValues.LOSS_ON),
                    "packing" to Bool,
                    "chat_template" to open("source" to Str(SpecValues.CHAT_TEMPLATE_SOURCES)),
                    "dedupe" to Bool,
                    "max_train_examples" to Int_(1),
                    "alpaca_columns" to open(),
                ),
                required = setOf("train"),
            ),
            "method" to Obj(
                mapOf(
                    "objective" to Str(SpecValues.OBJECTIVES),
                    "adapter" to Str(SpecValues.ADAPTERS),
                    "lora" to Obj(
                        mapOf(
                            "r" to Int_(1), "alpha" to Num(0.0), "dropout" to Num(0.0, 1.0),
                            "target_modules" to AnyValue, "use_rslora" to Bool,
                        ),
                    ),
                    "quantization" to Obj(mapOf("quant_type" to Str(SpecValues.QUANT_TYPES), "double_quant" to Bool)),
                    "preference" to Obj(mapOf("beta" to Num(0.0), "loss_type" to Str(SpecValues.PREFERENCE_LOSS_TYPES))),
                    "allow_experimental" to Bool,
                ),
            ),
            "hyperparameters" to Obj(
                mapOf(
                    "preset" to Str(SpecValues.PRESETS),
                    "epochs" to Num(0.0),
                    "max_steps" to Int_(1),
                    "learning_rate" to Num(0.0),
                    "lr_scheduler" to Str(SpecValues.SCHEDULERS),
                    "warmup_ratio" to Num(0.0, 1.0),
                    "warmup_steps" to Int_(0),
                    "per_device_batch_size" to AnyValue,
                    "gradient_accumulation_steps" to Int_(1),
                    "optimizer" to Str(SpecValues.OPTIMIZERS),
                    "weight_decay" to Num(0.0),
                    "max_grad_norm" to Num(0.0),
                    "precision" to Str(SpecValues.PRECISIONS),
                    "gradient_checkpointing" to Bool,
                    "seed" to Int_(0),
                ),
            ),
            "evaluation" to Obj(
                mapOf(
                    "eval_every_steps" to Int_(1),
                    "baseline" to Bool,
                    "samples" to Obj(mapOf("from_eval" to Int_(0), "prompts" to AnyValue)),
                    "gate" to open(),
                ),
            ),
            "checkpointing" to Obj(mapOf("save_every_steps" to Int_(1), "keep_last" to Int_(1))),
            "output" to Obj(
                mapOf(
                    "model_name" to Str(), "display_name" to Str(),
                    "artifacts" to StrList(SpecValues.ARTIFACTS),
                    "register" to Bool, "task" to Str(SpecValues.TASKS), "verify" to open(),
                ),
            ),
            "runtime" to Obj(
                mapOf(
                    "backend" to Str(SpecValues.BACKENDS),
                    "require_accelerator" to Bool,
                    "devices" to AnyValue,
                    "memory_limit_bytes" to Int_(0),
                    "auto_resume" to Bool,
                    "max_auto_resumes" to Int_(0),
                    "priority" to Int_(),
                ),
            ),
            "lineage" to Obj(mapOf("parent_job" to Str(), "parent_model" to Str(), "tags" to StrList())),
        ),
        required = setOf("spec_version", "name", "base_model", "dataset"),
    )

    /** The L1 issues of [element], gated on [supportedRevision]. */
    fun validate(element: JsonElement, supportedRevision: Int = SpecValues.SPEC_REVISION): List<SpecIssue> {
        val issues = mutableListOf<SpecIssue>()
        // A non-object root leaves nothing to walk, so it yields a single issue and returns at
        // once.
        if (element !is JsonObject) {
            issues += error("", SpecIssueCodes.TYPE_MISMATCH, "the spec must be a JSON object, not ${typeName(element)}")
            return issues
        }
        // Only a present spec_version is checked here; its absence is reported by the schema's
        // required set.
        element["spec_version"]?.let { version ->
            val p = version as? JsonPrimitive
            // The value must be a number literal whose text parses as a Long; 1.0 or 1e0 is a
            // number but fails toLongOrNull, so it counts as a type mismatch rather than an
            // unsupported version.
            if (p == null || !isNumber(p) || p.content.toLongOrNull() == null) {
                issues += error("/spec_version", SpecIssueCodes.TYPE_MISMATCH, "spec_version must be an integer, not ${typeName(version)}")
            } else if (p.content.toLong() != SpecValues.SPEC_VERSION.toLong()) {
                issues += error(
                    "/spec_version", SpecIssueCodes.SPEC_VERSION_UNSUPPORTED,
                    "spec_version ${p.content} is not supported (this app reads ${SpecValues.SPEC_VERSION})",
                )
            }
        }
        // A spec_revision that is not an integer literal becomes null and is left to the schema's
        // Int_(0) check, so it raises one issue, not two. With supportedRevision 3, a revision of
        // 4 is flagged while 3 or 0 passes.
        val revision = (element["spec_revision"] as? JsonPrimitive)?.takeIf(::isNumber)?.content?.toLongOrNull()
        if (revision != null && revision > supportedRevision) {
            issues += error(
                "/spec_revision", SpecIssueCodes.SPEC_REVISION_UNSUPPORTED,
                "spec_revision $revision is newer than this app supports ($supportedRevision)",
                "update the app, or remove the fields the newer revision added",
            )
        }
        // The schema walk runs even after a version issue, so all issues of a spec come back
        // together.
        check(SCHEMA, element, "", issues)
        return issues
    }

    /** True for a JSON number literal (not a string, boolean or null). */
    fun isNumber(p: JsonPrimitive): Boolean =
        p !is JsonNull && !p.isString && p.content != "true" && p.content != "false" && p.content.toDoubleOrNull() != null

    /** The JSON type name of [e]: object, array, string, number, boolean or null. */
    fun typeName(e: JsonElement): String = when {
        e is JsonObject -> "object"
        e is JsonArray -> "array"
        // JsonNull is itself a JsonPrimitive, so it must be named before the fallback; otherwise
        // it would be reported as a boolean.
        e is JsonNull -> "null"
        e is JsonPrimitive && e.isString -> "string"
        // Whatever primitive is left is neither a string nor a number, which for parsed JSON means
        // true or false.
        e is JsonPrimitive && isNumber(e) -> "number"
        else -> "boolean"
    }

    /**
     * Checks value against node at path and appends issues to out; a type mismatch on an object or
     * array returns early, so its children produce no further issues.
     */
    private fun check(node: Node, value: JsonElement, path: String, out: MutableList<SpecIssue>) {
        when (node) {
            // Any value, including null, is accepted without descending into it.
            AnyValue -> Unit
            is Obj -> {
                // The early return works because mismatch returns Unit, the same as check.
                val obj = value as? JsonObject ?: return mismatch(path, "an object", value, out)
                // A missing required key is reported at the path it would have had, so the issue
                // points at the absent child rather than the parent.
                for (key in node.required) {
                    if (key !in obj) {
                        out += error(JsonPointer.child(path, key), SpecIssueCodes.REQUIRED_MISSING, "${JsonPointer.display(path)} needs '$key'")
                    }
                }
                for ((key, child) in obj) {
                    val childPath = JsonPointer.child(path, key)
                    val schema = node.props[key]
                    // A key unknown to an open node takes neither branch and passes silently.
                    when {
                        schema != null -> check(schema, child, childPath, out)
                        // The hint asks SpecAliases for a near match among this node's known keys
                        // and is null when there is none.
                        !node.open -> out += error(
                            childPath, SpecIssueCodes.UNKNOWN_PROPERTY,
                            "unknown property '$key' in ${JsonPointer.display(path)}",
                            SpecAliases.suggest(key, node.props.keys)?.let { "did you mean '$it'?" },
                        )
                    }
                }
            }
            is Str -> {
                // A number or boolean fails here even if its text matches an allowed value, since
                // only string literals pass.
                val p = (value as? JsonPrimitive)?.takeIf { it.isString } ?: return mismatch(path, "a string", value, out)
                if (node.values != null && p.content !in node.values) enumInvalid(path, p.content, node.values, out)
            }
            is Int_ -> {
                // An integer must be a number literal whose text is a whole Long, so 5.0 and a
                // quoted "5" are both mismatches.
                val n = (value as? JsonPrimitive)?.takeIf(::isNumber)?.content?.toLongOrNull()
                    ?: return mismatch(path, "an integer", value, out)
                // Example: max_seq_len has min 1, so a value of 0 gives OUT_OF_RANGE, and null min
                // (as for priority) skips the bound.
                if (node.min != null && n < node.min) {
                    out += error(path, SpecIssueCodes.OUT_OF_RANGE, "${JsonPointer.display(path)} must be at least ${node.min} (it is $n)")
                }
            }
            is Num -> {
                val n = (value as? JsonPrimitive)?.takeIf(::isNumber)?.content?.toDouble()
                    ?: return mismatch(path, "a number", value, out)
                // Bounds are inclusive: for dropout within 0.0..1.0, 1.0 passes and 1.5 fails; a
                // missing bound is printed as -∞ or ∞ in the message.
                if ((node.min != null && n < node.min) || (node.max != null && n > node.max)) {
                    out += error(
                        path, SpecIssueCodes.OUT_OF_RANGE,
                        "${JsonPointer.display(path)} must be within ${node.min ?: "-∞"}..${node.max ?: "∞"} (it is $n)",
                    )
                }
            }
            Bool -> {
                val p = value as? JsonPrimitive
                // Only unquoted true or false pass: null, a quoted "true" and any number are
                // mismatches, since toBooleanStrictOrNull accepts only those two texts.
                if (p == null || p is JsonNull || p.isString || p.content.toBooleanStrictOrNull() == null) {
                    mismatch(path, "a boolean", value, out)
                }
            }
            is StrList -> {
                // A non-array value is one mismatch and its items are not examined.
                val array = value as? JsonArray ?: return mismatch(path, "an array", value, out)
                // Each item is checked as a Str node with the list's allowed values, under a path
                // ending in its index.
                array.forEachIndexed { index, item ->
                    check(Str(node.values), item, JsonPointer.child(path, index), out)
                }
                // Duplicates are found by JsonElement equality, so ["a","a"] is flagged; the array
                // gets one issue however many entries repeat.
                if (array.distinct().size != array.size) {
                    out += error(path, SpecIssueCodes.ARRAY_INVALID, "${JsonPointer.display(path)} lists an entry twice")
                }
            }
        }
    }

    /**
     * Names both the expected kind and the actual JSON type, e.g. must be an integer, not string.
     */
    private fun mismatch(path: String, expected: String, value: JsonElement, out: MutableList<SpecIssue>) {
        out += error(path, SpecIssueCodes.TYPE_MISMATCH, "${JsonPointer.display(path)} must be $expected, not ${typeName(value)}")
    }

    /**
     * The hint lists every allowed value in the schema's order.
     */
    private fun enumInvalid(path: String, value: String, allowed: List<String>, out: MutableList<SpecIssue>) {
        out += error(
            path, SpecIssueCodes.ENUM_INVALID,
            "'$value' is not a valid ${JsonPointer.display(path)}",
            "one of: ${allowed.joinToString(", ")}",
        )
    }

    /**
     * Every L1 issue is created with ERROR severity; the hint is optional.
     */
    private fun error(path: String, code: String, message: String, hint: String? = null): SpecIssue =
        SpecIssue(path, code, IssueSeverity.ERROR, message, hint)
}
