package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One decoded line of the trainer event stream. [Malformed] and [Unknown] are
 * data, not exceptions: they carry lines that could not be mapped to a known type.
 *
 * Common envelope fields are read from [raw]; the subclasses add typed payloads.
 */
sealed class TrainerEvent {
    abstract val raw: JsonObject
    /**
     * An absent type becomes "" rather than null, so callers can compare without a null check.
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
     * Only a present value of true counts; an absent field reads as false, never null.
     */
    val truncated: Boolean get() = bool(raw, "truncated") == true

    /**
     * Equality of these data classes includes raw, so two events with the same typed fields but
     * different raw objects are not equal.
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
        /**
         * Fixed to "" so a malformed line never reports a type, whatever the raw content.
         */
        override val type: String get() = ""
        /**
         * Because raw is empty, every envelope field of a Malformed line is null, and truncated is
         * false.
         */
        override val raw: JsonObject get() = EMPTY
        /**
         * One shared empty object serves every Malformed instance.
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

    data class Sample(
        override val raw: JsonObject,
        val promptId: String?, val variant: String?, val text: String?, val tokens: Long?,
    ) : TrainerEvent() {
        /** Null when the sample has no prompt id; missing variant/text become "". */
        fun toJobSample(): JobSample? {
            // A sample without a prompt id is dropped rather than keyed by an empty id.
            val id = promptId ?: return null
            // promptId "p1" with no variant or text gives JobSample("p1", "", "", tokens).
            return JobSample(id, variant ?: "", text ?: "", tokens)
        }
    }

    data class Checkpoint(
        override val raw: JsonObject,
        val step: Long?, val path: String?, val fidelity: ResumeFidelity?,
        val bytes: Long?, val seconds: Double?,
    ) : TrainerEvent()

    data class Log(override val raw: JsonObject, val level: String?, val message: String?) : TrainerEvent()

    data class Warning(override val raw: JsonObject, val code: String?, val message: String?, val hint: String?) : TrainerEvent()
    /**
     * detail keeps any JSON shape, not just objects.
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

    data class Verify(
        override val raw: JsonObject,
        val artifact: String?, val check: String?, val passed: Boolean?,
        val basis: String?, val metric: Double?, val threshold: Double?, val detail: String?,
    ) : TrainerEvent()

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

    data class Artifact(
        override val raw: JsonObject,
        val kind: String?, val variant: String?, val path: String?,
        val sha256: String?, val bytes: Long?, val meta: JsonObject?,
    ) : TrainerEvent()

    data class Registered(
        override val raw: JsonObject,
        val modelId: String?, val kind: String?, val verification: String?, val path: String?,
    ) : TrainerEvent()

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
            // Without a status no signal is produced, even when code or message are present.
            val doneStatus = status ?: return null
            // The message is read straight from raw because Done has no typed message field; a
            // missing message is passed on as null.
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
        const val PROTOCOL_VERSION: Int = 1
    }
}
