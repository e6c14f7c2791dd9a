/*
 * Defines typed read/write lenses over a training spec and one named lens for each spec field,
 * each pinned to a JSON Pointer path. Each factory pairs a read lambda with a write lambda. The
 * read lambda returns null when the slot's JSON has the wrong shape. The write lambda turns a
 * typed value back into a JSON element. Number checks go through the structural validator, so a
 * lens and validation agree on what counts as a number. All constants are vals built once when the
 * object is initialized and are shared by every caller.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Typed lenses over a training spec [JsonElement].
 *
 * A lens is a read projection + a write constructor pinned to a JSON Pointer.
 *
 * Numeric lenses only read primitives that [SpecStructuralValidator] accepts as numbers;
 * double lenses write through [Jcs.numberPrimitive].
 */
object SpecLenses {

    // ── primitive factories ──────────────────────────────────────────────────
    fun string(pointer: String): SpecLens<String> = SpecLens(
        pointer,
        { if (it is JsonPrimitive && it.isString) it.content else null },
        { JsonPrimitive(it) },
    )

    /**
     * Reads only integral text: a validated number "42" gives 42L, while "42.0" or "1e3" fail
     * toLongOrNull and read as null, even though they pass the number check.
     */
    fun long_(pointer: String): SpecLens<Long> = SpecLens(
        pointer,
        { (it as? JsonPrimitive)?.takeIf(::isNumber)?.content?.toLongOrNull() },
        { JsonPrimitive(it) },
    )

    /**
     * Accepts integral and fractional numbers alike, so "3" reads as 3.0; quoted strings such as
     * "3" are rejected before parsing because isNumber is checked first.
     */
    fun double_(pointer: String): SpecLens<Double> = SpecLens(
        pointer,
        { (it as? JsonPrimitive)?.takeIf(::isNumber)?.content?.toDoubleOrNull() },
        { Jcs.numberPrimitive(it) },
    )

    /**
     * JsonNull and string primitives are excluded first, so a quoted "true" reads as null;
     * toBooleanStrictOrNull then accepts only the exact literals true and false.
     */
    fun bool(pointer: String): SpecLens<Boolean> = SpecLens(
        pointer,
        {
            (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull && !p.isString }?.content?.toBooleanStrictOrNull()
        },
        { JsonPrimitive(it) },
    )

    /**
     * Non-string elements are silently dropped rather than failing the read, so ["a", 1, "b"]
     * reads as ["a", "b"]. An empty array reads as an empty list, and a non-array reads as null.
     */
    fun stringList(pointer: String): SpecLens<List<String>> = SpecLens(
        pointer,
        {
            (it as? JsonArray)?.mapNotNull { el -> (el as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        },
        { JsonArray(it.map { s -> JsonPrimitive(s) }) },
    )

    /**
     * Any non-object at the slot, including null or an array, reads as null; writes pass the
     * object through unchanged.
     */
    fun obj(pointer: String): SpecLens<JsonObject> = SpecLens(
        pointer,
        { it as? JsonObject },
        { it },
    )

    /** Slot read and written as raw JSON. */
    fun element(pointer: String): SpecLens<JsonElement> = SpecLens(
        pointer,
        { it },
        { it },
    )

    /**
     * Delegates to the validator so numeric lenses and structural validation share one definition
     * of a number.
     */
    private fun isNumber(p: JsonPrimitive): Boolean = SpecStructuralValidator.isNumber(p)

    // ── Top level ────────────────────────────────────────────────────────────
    val NAME = string("/name")
    val DESCRIPTION = string("/description")
    /**
     * Read as a whole number, so a fractional revision reads as null.
     */
    val SPEC_REVISION = long_("/spec_revision")

    // ── base_model ───────────────────────────────────────────────────────────
    val BASE_MODEL = obj("/base_model")
    val BASE_SOURCE = string("/base_model/source")
    val BASE_REPO = string("/base_model/repo")
    val BASE_REVISION = string("/base_model/revision")
    val BASE_PATH = string("/base_model/path")
    val BASE_ID = string("/base_model/id")
    val INIT_ADAPTER = obj("/init_adapter")

    // ── dataset ──────────────────────────────────────────────────────────────
    val DATASET_FORMAT = string("/dataset/format")
    val DATASET_TRAIN = obj("/dataset/train")
    val DATASET_EVAL = obj("/dataset/eval")
    /**
     * Being a long_ lens, a value such as 2048.5 reads as null rather than being truncated.
     */
    val MAX_SEQ_LEN = long_("/dataset/max_seq_len")
    val OVERLENGTH = string("/dataset/overlength")
    val LOSS_ON = string("/dataset/loss_on")
    val PACKING = bool("/dataset/packing")
    val CHAT_TEMPLATE = obj("/dataset/chat_template")
    val DEDUPE = bool("/dataset/dedupe")
    val MAX_TRAIN_EXAMPLES = long_("/dataset/max_train_examples")
    val ALPACA_COLUMNS = obj("/dataset/alpaca_columns")

    // ── method ───────────────────────────────────────────────────────────────
    val OBJECTIVE = string("/method/objective")
    val ADAPTER = string("/method/adapter")
    val LORA_R = long_("/method/lora/r")
    /**
     * Alpha uses a double lens, so an integer alpha such as 16 reads as 16.0 and is written back
     * through the number formatter.
     */
    val LORA_ALPHA = double_("/method/lora/alpha")
    val LORA_DROPOUT = double_("/method/lora/dropout")
    /**
     * Kept as a raw element, so reads return whatever JSON shape is stored without filtering.
     */
    val LORA_TARGET_MODULES = element("/method/lora/target_modules")
    val USE_RSLORA = bool("/method/lora/use_rslora")
    val QUANT_TYPE = string("/method/quantization/quant_type")
    val DOUBLE_QUANT = bool("/method/quantization/double_quant")
    val PREFERENCE_BETA = double_("/method/preference/beta")
    val PREFERENCE_LOSS_TYPE = string("/method/preference/loss_type")
    val ALLOW_EXPERIMENTAL = bool("/method/allow_experimental")

    // ── hyperparameters ──────────────────────────────────────────────────────
    val PRESET = string("/hyperparameters/preset")
    /**
     * Epochs are read as a double, so fractional values such as 1.5 are accepted, unlike MAX_STEPS
     * below.
     */
    val EPOCHS = double_("/hyperparameters/epochs")
    val MAX_STEPS = long_("/hyperparameters/max_steps")
    val LEARNING_RATE = double_("/hyperparameters/learning_rate")
    val LR_SCHEDULER = string("/hyperparameters/lr_scheduler")
    val WARMUP_RATIO = double_("/hyperparameters/warmup_ratio")
    val WARMUP_STEPS = long_("/hyperparameters/warmup_steps")
    /**
     * Stored raw rather than as long_, so a non-numeric value here is returned as-is instead of
     * reading as null.
     */
    val PER_DEVICE_BATCH_SIZE = element("/hyperparameters/per_device_batch_size")
    val GRADIENT_ACCUMULATION_STEPS = long_("/hyperparameters/gradient_accumulation_steps")
    val OPTIMIZER = string("/hyperparameters/optimizer")
    val WEIGHT_DECAY = double_("/hyperparameters/weight_decay")
    val MAX_GRAD_NORM = double_("/hyperparameters/max_grad_norm")
    val PRECISION = string("/hyperparameters/precision")
    val GRADIENT_CHECKPOINTING = bool("/hyperparameters/gradient_checkpointing")
    val SEED = long_("/hyperparameters/seed")

    // ── evaluation + checkpointing ───────────────────────────────────────────
    val EVAL_EVERY_STEPS = long_("/evaluation/eval_every_steps")
    val BASELINE = bool("/evaluation/baseline")
    val SAMPLES_FROM_EVAL = long_("/evaluation/samples/from_eval")
    val SAMPLE_PROMPTS = element("/evaluation/samples/prompts")
    val GATE = obj("/evaluation/gate")
    val SAVE_EVERY_STEPS = long_("/checkpointing/save_every_steps")
    val KEEP_LAST = long_("/checkpointing/keep_last")

    // ── output ───────────────────────────────────────────────────────────────
    val MODEL_NAME = string("/output/model_name")
    val DISPLAY_NAME = string("/output/display_name")
    val ARTIFACTS = stringList("/output/artifacts")
    val REGISTER = bool("/output/register")
    val TASK = string("/output/task")
    val VERIFY = obj("/output/verify")

    // ── runtime ──────────────────────────────────────────────────────────────
    val BACKEND = string("/runtime/backend")
    val REQUIRE_ACCELERATOR = bool("/runtime/require_accelerator")
    val DEVICES = element("/runtime/devices")
    /**
     * Read as a long, so byte counts up to Long.MAX_VALUE are representable; larger integral text
     * fails toLongOrNull and reads as null.
     */
    val MEMORY_LIMIT_BYTES = long_("/runtime/memory_limit_bytes")
    val AUTO_RESUME = bool("/runtime/auto_resume")
    val MAX_AUTO_RESUMES = long_("/runtime/max_auto_resumes")
    val PRIORITY = long_("/runtime/priority")

    // ── lineage ──────────────────────────────────────────────────────────────
    val PARENT_JOB = string("/lineage/parent_job")
    val PARENT_MODEL = string("/lineage/parent_model")
    /**
     * Tags share the stringList behaviour: a non-string entry is dropped on read, and a write
     * always produces an array of string primitives.
     */
    val TAGS = stringList("/lineage/tags")
}
