/*
 * Turns newline-delimited JSON lines from a trainer process into a sealed hierarchy of typed
 * events, and never throws on bad input. A text line is trimmed, parsed and checked to be an
 * object. A private decoder then checks the optional version field "v" and the required string
 * "type", and dispatches on the type to build one subclass, passing the whole object along as raw.
 * Lines that fail a check become Malformed, and unrecognized types become Unknown. Envelope fields
 * such as seq and job are not stored: getters on the base class reread them from raw on each
 * access, through private readers that return null for absent or mistyped fields.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import com.seldaro.ai.training.spec.IssueSeverity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * One decoded line of the trainer event stream. [Malformed] and [Unknown] are
 * data, not exceptions: they carry lines that could not be mapped to a known type.
 *
 * Common envelope fields are read from [raw]; the subclasses add typed payloads.
 */
sealed class TrainerEvent {
    /**
     * Every known subclass and Unknown hold the whole decoded object here, including fields their
     * typed payload does not copy; Malformed returns a shared empty object instead.
     */
    abstract val raw: JsonObject
    /**
     * Falls back to "" when raw has no string "type"; Unknown overrides it with the string the
     * decoder read.
     */
    open val type: String get() = str(raw, "type").orEmpty()

    // Envelope.
    val seq: Long? get() = long(raw, "seq")
    val rseq: Long? get() = long(raw, "rseq")
    val src: String? get() = str(raw, "src")
    val ts: String? get() = str(raw, "ts")
    val job: String? get() = str(raw, "job")
    val attempt: Int? get() = int(raw, "attempt")
    /**
     * Only an unquoted JSON true gives true; a missing field, a quoted "true" or a number all read
     * as false. For a dataset_stats event the same key holds a row count, so there this reads
     * false.
     */
    val truncated: Boolean get() = bool(raw, "truncated") == true

    /**
     * This and the other enum-typed fields go through each enum's fromWire, which receives null
     * when the field is absent or not a string.
     */
    data class State(
        override val raw: JsonObject,
        val from: JobState?,
        val to: JobState?,
        val phase: String?,
        val reason: String?,
        val actor: String?,
    ) : TrainerEvent()

    /** A line that could not be decoded; [raw] is always empty and [type] is "". */
    data class Malformed(val line: String, val reason: String) : TrainerEvent() {
        override val type: String get() = ""
        /**
         * Because raw is empty, every envelope getter on a Malformed returns null and truncated is
         * false; the offending text lives in line, and reason says which check failed.
         */
        override val raw: JsonObject get() = EMPTY
        /**
         * One shared empty object serves every Malformed instance, so reading raw allocates
         * nothing.
         */
        private companion object { val EMPTY = JsonObject(emptyMap()) }
    }

    /** An event whose type is not recognized; its raw object is retained. */
    data class Unknown(override val type: String, override val raw: JsonObject) : TrainerEvent()

    // ── Known messages. Typed payload mirrors the JSON. ──
    data class Hello(
        override val raw: JsonObject,
        val trainerVersion: String?,
        val protocol: Int?,
        val pid: Long?,
        val python: String?,
        val engine: String?,
        val backend: String?,
        val deviceKind: String?,
        val deviceName: String?,
        val resumeFrom: String?,
        val resumeFidelity: ResumeFidelity?,
        val gpuLeaseScope: String?,
        val gpuLeaseShared: Boolean?,
        val gpuLeaseWaitedSeconds: Double?,
    ) : TrainerEvent()

    data class Phase(
        override val raw: JsonObject, val name: String?, val status: String?, val detail: String?,
    ) : TrainerEvent()

    data class Progress(
        override val raw: JsonObject, val what: String?, val done: Long?, val total: Long?, val unit: String?,
    ) : TrainerEvent()

    /**
     * Integer fields here accept only JSON numbers without a fraction: "step": 10 gives 10, while
     * 10.0 or "10" gives null. Fractional fields such as epoch accept any unquoted number.
     */
    data class Step(
        override val raw: JsonObject,
        val step: Long?, val maxSteps: Long?, val epoch: Double?, val loss: Double?,
        val lr: Double?, val gradNorm: Double?, val tokensSeen: Long?, val tokPerSec: Double?,
        val peakMemBytes: Long?, val etaSeconds: Long?,
    ) : TrainerEvent()

    data class Eval(
        override val raw: JsonObject,
        val step: Long?, val evalLoss: Double?, val perplexity: Double?, val kind: String?,
    ) : TrainerEvent()

    /**
     * promptId accepts a string or an integer: "prompt_id": 7 becomes "7", while 7.5 or true
     * leaves it null.
     */
    data class Sample(
        override val raw: JsonObject,
        val promptId: String?, val variant: String?, val text: String?, val tokens: Long?,
    ) : TrainerEvent() {
        /** Null when the sample has no prompt id; missing variant/text become "". */
        fun toJobSample(): JobSample? {
            // Without a prompt id there is nothing to key the sample by, so no JobSample is made;
            // tokens passes through even when null.
            val id = promptId ?: return null
            return JobSample(id, variant ?: "", text ?: "", tokens)
        }
    }

    /**
     * fidelity comes from the top-level "fidelity" string, whereas Hello reads its fidelity from
     * inside the "resume" object.
     */
    data class Checkpoint(
        override val raw: JsonObject,
        val step: Long?, val path: String?, val fidelity: ResumeFidelity?,
        val bytes: Long?, val seconds: Double?,
    ) : TrainerEvent()

    data class Log(override val raw: JsonObject, val level: String?, val message: String?) : TrainerEvent()

    data class Warning(override val raw: JsonObject, val code: String?, val message: String?, val hint: String?) : TrainerEvent()
    /**
     * detail keeps whatever JSON value was sent, whether object, array, number or an explicit
     * null, unlike Verify, which turns it into text or null.
     */
    data class Error(
        override val raw: JsonObject,
        val code: String?, val message: String?, val retryable: Boolean?,
        val resumable: Boolean?, val hint: String?, val detail: JsonElement?, val logTail: String?,
    ) : TrainerEvent()

    data class Heartbeat(
        override val raw: JsonObject, val phase: String?, val rssBytes: Long?, val memAvailableBytes: Long?,
    ) : TrainerEvent()

    data class Interrupted(
        override val raw: JsonObject, val reason: String?, val checkpoint: String?, val willAutoResume: Boolean?,
    ) : TrainerEvent()

    data class StopAck(
        override val raw: JsonObject, val mode: StopMode?, val reason: StopReason?, val willCheckpoint: Boolean?,
    ) : TrainerEvent()

    data class HostSuspended(override val raw: JsonObject, val seconds: Double?) : TrainerEvent()

    /**
     * detail keeps a string as is and turns an object or array into its JSON text; a number,
     * boolean or null detail becomes null.
     */
    data class Verify(
        override val raw: JsonObject,
        val artifact: String?, val check: String?, val passed: Boolean?,
        val basis: String?, val metric: Double?, val threshold: Double?, val detail: String?,
    ) : TrainerEvent()

    /**
     * warnings is never null: a missing or non-array field gives an empty list, and entries that
     * are not objects or lack a string code are dropped.
     */
    data class Validated(
        override val raw: JsonObject, val specHash: String?, val resolvedHash: String?,
        val warnings: List<SpecIssue>,
    ) : TrainerEvent()

    data class DatasetStats(
        override val raw: JsonObject,
        val rowsTrain: Long?, val rowsEval: Long?, val format: String?,
        val tokensP50: Long?, val tokensP95: Long?, val tokensMax: Long?,
        val truncatedRows: Long?, val droppedOverlength: Long?, val duplicatesRemoved: Long?,
        val leakage: Long?,
    ) : TrainerEvent()

    /**
     * meta is kept only when "meta" is a JSON object; any other value reads as null.
     */
    data class Artifact(
        override val raw: JsonObject,
        val kind: String?, val variant: String?, val path: String?,
        val sha256: String?, val bytes: Long?, val meta: JsonObject?,
    ) : TrainerEvent()

    data class Registered(
        override val raw: JsonObject,
        val modelId: String?, val kind: String?, val verification: String?, val path: String?,
    ) : TrainerEvent()

    /**
     * failure is null unless the event has a "failure" object with a string code.
     */
    data class End(
        override val raw: JsonObject,
        val state: JobState?, val failure: JobFailure?, val resumable: Boolean?,
        val willAutoResume: Boolean?, val parkedReason: String?,
    ) : TrainerEvent()

    data class Done(
        override val raw: JsonObject,
        val status: DoneStatus?, val code: String?, val summary: JsonObject?,
    ) : TrainerEvent() {
        /** Null when the event carries no status. */
        fun toSignal(): JobSignal.Done? {
            // status is null when the field is absent or not a string, or when DoneStatus.fromWire
            // gives null; no signal is made then.
            val doneStatus = status ?: return null
            // Done has no typed message field, so it is read straight from raw; a missing or
            // non-string message passes null.
            return JobSignal.Done(doneStatus, code, str(raw, "message"))
        }
    }

    data class Queued(override val raw: JsonObject, val position: Int?, val reason: String?) : TrainerEvent()
    data class Reopened(
        override val raw: JsonObject, val from: JobState?, val action: ResumeAction?,
    ) : TrainerEvent()
    data class SleepInhibit(override val raw: JsonObject, val method: String?) : TrainerEvent()

    companion object {
        /** Maximum line size in bytes. */
        const val MAX_LINE_BYTES: Int = 64 * 1024
        /**
         * The decoder accepts only v equal to 1, the same value as this constant.
         */
        const val PROTOCOL_VERSION: Int = 1
    }
}

/**
 * Decodes one NDJSON line into a typed [TrainerEvent].
 *
 * Lenient: unknown `type`s become [TrainerEvent.Unknown], a line that isn't
 * v1-compatible becomes [TrainerEvent.Malformed] — neither is ever thrown.
 */
fun decodeTrainerEvent(line: String): TrainerEvent {
    // Trimming tolerates padding or a trailing carriage return, but every Malformed keeps the
    // untrimmed line so callers see exactly what arrived.
    val trimmed = line.trim()
    if (trimmed.isEmpty()) return TrainerEvent.Malformed(line, "empty line")
    // Catching every parser exception here is what lets this function turn bad input into data
    // instead of throwing.
    val element = try {
        Json.parseToJsonElement(trimmed)
    } catch (e: Exception) {
        // Keep only the first line of the parser's message.
        val detail = e.message?.lineSequence()?.firstOrNull() ?: "parse error"
        // Parser messages can span several lines; only the first is kept, and "parse error" is
        // used when the exception has no message.
        return TrainerEvent.Malformed(line, "not valid JSON: $detail")
    }
    // Valid JSON that is not an object, e.g. [1,2] or "hi", is rejected before any field is read.
    val o = element as? JsonObject
        ?: return TrainerEvent.Malformed(line, "not a JSON object")
    // The original text is passed on so any Malformed from the private decoder carries the line as
    // received rather than a reserialized copy.
    return decodeTrainerEvent(o, line)
}

/** Decode an already-parsed JSON object (e.g. an array element). */
fun decodeTrainerEvent(obj: JsonObject): TrainerEvent = decodeTrainerEvent(obj, null)

/**
 * Shared by both public entry points. line is null only for an already-parsed object, and then
 * Malformed carries the object's JSON serialization as its text.
 */
private fun decodeTrainerEvent(o: JsonObject, line: String?): TrainerEvent {
    val raw = line ?: o.toString()
    // A missing "v" is accepted as v1. Any present value must be the integer 1: "v": 2, "v": "1",
    // "v": 1.0 and "v": null all give Malformed.
    o["v"]?.let {
        if (asLong(it) != 1L) return TrainerEvent.Malformed(raw, "not a v1 event (v=$it)")
    }
    // type must be a JSON string; "type": 3 is reported as missing here rather than becoming
    // Unknown.
    val type = o.str("type") ?: return TrainerEvent.Malformed(raw, "missing string field 'type'")

    // Each branch copies its fields with the readers below, so a missing or mistyped field becomes
    // null in the payload instead of failing the event. Nested objects such as device, resume and
    // gpu_lease are read through obj, so an absent or non-object parent nulls all of its child
    // fields. Type names with no branch fall through to Unknown, keeping raw.
    return when (type) {
        "hello" -> TrainerEvent.Hello(
            raw = o,
            trainerVersion = o.str("trainer_version"),
            protocol = o.int_("protocol"),
            pid = o.long_("pid"),
            python = o.str("python"),
            engine = o.str("engine"),
            backend = o.str("backend"),
            deviceKind = o.obj("device")?.str("kind"),
            deviceName = o.obj("device")?.str("name"),
            resumeFrom = o.obj("resume")?.str("from"),
            resumeFidelity = ResumeFidelity.fromWire(o.obj("resume")?.str("fidelity")),
            gpuLeaseScope = o.obj("gpu_lease")?.str("scope"),
            gpuLeaseShared = o.obj("gpu_lease")?.bool("shared"),
            gpuLeaseWaitedSeconds = o.obj("gpu_lease")?.double_("waited_s"),
        )
        "validated" -> TrainerEvent.Validated(
            raw = o,
            specHash = o.str("spec_hash"),
            resolvedHash = o.str("resolved_hash"),
            warnings = o.arr("warnings")?.mapNotNull { (it as? JsonObject)?.issueOrNull() }
                ?: emptyList(),
        )
        "queued" -> TrainerEvent.Queued(
            raw = o,
            position = o.int_("position"),
            reason = o.str("reason"),
        )
        "phase" -> TrainerEvent.Phase(
            raw = o,
            name = o.str("name"),
            status = o.str("status"),
            detail = o.str("detail"),
        )
        "step" -> TrainerEvent.Step(
            raw = o,
            step = o.long_("step"),
            maxSteps = o.long_("max_steps"),
            epoch = o.double_("epoch"),
            loss = o.double_("loss"),
            lr = o.double_("lr"),
            gradNorm = o.double_("grad_norm"),
            tokensSeen = o.long_("tokens_seen"),
            tokPerSec = o.double_("tok_per_s"),
            peakMemBytes = o.long_("peak_mem_bytes"),
            etaSeconds = o.long_("eta_s"),
        )
        "eval" -> TrainerEvent.Eval(
            raw = o,
            step = o.long_("step"),
            evalLoss = o.double_("eval_loss"),
            perplexity = o.double_("perplexity"),
            kind = o.str("kind"),
        )
        "checkpoint" -> TrainerEvent.Checkpoint(
            raw = o,
            step = o.long_("step"),
            path = o.str("path"),
            fidelity = ResumeFidelity.fromWire(o.str("fidelity")),
            bytes = o.long_("bytes"),
            seconds = o.double_("seconds"),
        )
        "artifact" -> TrainerEvent.Artifact(
            raw = o,
            kind = o.str("kind"),
            variant = o.str("variant"),
            path = o.str("path"),
            sha256 = o.str("sha256"),
            bytes = o.long_("bytes"),
            meta = o.obj("meta"),
        )
        "sample" -> TrainerEvent.Sample(
            raw = o,
            // prompt_id may be a string or a number.
            promptId = o.str("prompt_id") ?: o.long_("prompt_id")?.toString(),
            variant = o.str("variant"),
            text = o.str("text"),
            tokens = o.long_("tokens"),
        )
        "verify" -> TrainerEvent.Verify(
            raw = o,
            artifact = o.str("artifact"),
            check = o.str("check"),
            passed = o.bool("passed"),
            basis = o.str("basis"),
            metric = o.double_("metric"),
            threshold = o.double_("threshold"),
            // A non-string structured detail is kept as its JSON text.
            detail = o.str("detail") ?: o["detail"]
                ?.takeUnless { it is JsonPrimitive }?.toString(),
        )
        "dataset_stats" -> TrainerEvent.DatasetStats(
            raw = o,
            rowsTrain = o.long_("rows_train"),
            rowsEval = o.long_("rows_eval"),
            format = o.str("format"),
            tokensP50 = o.long_("tokens_p50"),
            tokensP95 = o.long_("tokens_p95"),
            tokensMax = o.long_("tokens_max"),
            truncatedRows = o.long_("truncated"),
            droppedOverlength = o.long_("dropped_overlength"),
            duplicatesRemoved = o.long_("duplicates_removed"),
            leakage = o.long_("leakage"),
        )
        "warning" -> TrainerEvent.Warning(
            raw = o,
            code = o.str("code"),
            message = o.str("message"),
            hint = o.str("hint"),
        )
        "log" -> TrainerEvent.Log(
            raw = o,
            level = o.str("level"),
            message = o.str("message"),
        )
        "state" -> TrainerEvent.State(
            raw = o,
            from = JobState.fromWire(o.str("from")),
            to = JobState.fromWire(o.str("to")),
            phase = o.str("phase"),
            reason = o.str("reason"),
            actor = o.str("actor"),
        )
        "heartbeat" -> TrainerEvent.Heartbeat(
            raw = o,
            phase = o.str("phase"),
            rssBytes = o.long_("rss_bytes"),
            memAvailableBytes = o.long_("mem_available_bytes"),
        )
        "reopened" -> TrainerEvent.Reopened(
            raw = o,
            from = JobState.fromWire(o.str("from")),
            action = ResumeAction.fromWire(o.str("action")),
        )
        "host_suspended" -> TrainerEvent.HostSuspended(raw = o, seconds = o.double_("seconds"))
        "sleep_inhibit" -> TrainerEvent.SleepInhibit(raw = o, method = o.str("method"))
        "stop_ack" -> TrainerEvent.StopAck(
            raw = o,
            mode = StopMode.fromWire(o.str("mode")),
            reason = StopReason.fromWire(o.str("reason")),
            willCheckpoint = o.bool("will_checkpoint"),
        )
        "interrupted" -> TrainerEvent.Interrupted(
            raw = o,
            reason = o.str("reason"),
            checkpoint = o.str("checkpoint"),
            willAutoResume = o.bool("will_auto_resume"),
        )
        "error" -> TrainerEvent.Error(
            raw = o,
            code = o.str("code"),
            message = o.str("message"),
            retryable = o.bool("retryable"),
            resumable = o.bool("resumable"),
            hint = o.str("hint"),
            detail = o["detail"],
            logTail = o.str("log_tail"),
        )
        "end" -> TrainerEvent.End(
            raw = o,
            state = JobState.fromWire(o.str("state")),
            failure = o.obj("failure")?.failureOrNull(),
            resumable = o.bool("resumable"),
            willAutoResume = o.bool("will_auto_resume"),
            parkedReason = o.str("parked_reason"),
        )
        "done" -> TrainerEvent.Done(
            raw = o,
            status = DoneStatus.fromWire(o.str("status")),
            code = o.str("code"),
            summary = o.obj("summary"),
        )
        else -> TrainerEvent.Unknown(type, o)
    }
}

/**
 * Builds a SpecIssue only when the entry has a string code. path defaults to "", severity defaults
 * to WARNING when IssueSeverity.fromWire gives null, and a missing message repeats the code.
 */
private fun kotlinx.serialization.json.JsonObject.issueOrNull(): SpecIssue? {
    val code = str("code") ?: return null
    return SpecIssue(
        path = str("path") ?: "",
        code = code,
        severity = IssueSeverity.fromWire(str("severity")) ?: IssueSeverity.WARNING,
        message = str("message") ?: code,
        hint = str("hint"),
    )
}

/**
 * No string code means no failure. Otherwise message falls back to the code, and retryable and
 * resumable default to false when absent or not JSON booleans.
 */
private fun kotlinx.serialization.json.JsonObject.failureOrNull(): JobFailure? {
    val code = str("code") ?: return null
    return JobFailure(
        code = code,
        message = str("message") ?: code,
        retryable = bool("retryable") ?: false,
        resumable = bool("resumable") ?: false,
        hint = str("hint"),
        checkpoint = str("checkpoint"),
    )
}

// ── JSON field readers: each returns null when the field is absent or of another type ──

@JvmName("strOf")
private fun str(o: JsonObject, key: String): String? = o.str(key)

/**
 * These plain-function wrappers let the envelope getters on TrainerEvent reach the private
 * extension readers.
 */
private fun long(o: JsonObject, key: String): Long? = o.long_(key)

private fun int(o: JsonObject, key: String): Int? = o.int_(key)

/**
 * On the JVM the extension JsonObject.bool(key) compiles to a static bool(JsonObject, String), the
 * same signature as this wrapper. The JvmName gives the wrapper a distinct name, and str is
 * handled the same way.
 */
@JvmName("boolOf")
private fun bool(o: JsonObject, key: String): Boolean? = o.bool(key)

/** A JSON number read as a Long; strings and fractions read as null. */
private fun asLong(e: JsonElement?): Long? =
    (e as? JsonPrimitive)?.takeUnless { it.isString || it is kotlinx.serialization.json.JsonNull }?.content?.toLongOrNull()

/**
 * Only a quoted JSON string is returned; a number like 5 or the literal null gives null rather
 * than its text.
 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Delegates to asLong, so 42 gives 42, while 42.5, "42", 1e3, null and numbers beyond the Long
 * range all give null.
 */
private fun JsonObject.long_(key: String): Long? = asLong(this[key])

/**
 * Reads through long_, so fractions and strings still give null. A Long outside the Int range is
 * narrowed by Long.toInt, which keeps the low 32 bits: 4294967297 becomes 1.
 */
private fun JsonObject.int_(key: String): Int? = long_(key)?.toInt()

/**
 * Any unquoted numeric literal parses, including integers and exponent forms such as 1e-4;
 * strings, null and booleans give null.
 */
private fun JsonObject.double_(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeUnless { it.isString || it is kotlinx.serialization.json.JsonNull }?.content?.toDoubleOrNull()

/**
 * Strings are rejected, so a quoted "true" is null. Strict parsing also makes 1, 0 and null read
 * as null rather than as a boolean.
 */
private fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()

/**
 * A field of another JSON kind, e.g. an array or string, is treated as absent.
 */
private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Used for the warnings list; a non-array value reads as absent.
 */
private fun JsonObject.arr(key: String): kotlinx.serialization.json.JsonArray? =
    this[key] as? kotlinx.serialization.json.JsonArray
