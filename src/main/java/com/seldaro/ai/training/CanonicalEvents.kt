/*
 * Builds versioned JSON event objects. Owner events get a fixed header of version, sequence,
 * source, timestamp, job, attempt and type, followed by payload fields. Runner lines instead keep
 * their own fields and only get a new version, sequence and runner source. payloadFor turns a
 * TransitionEffect into the type name and payload that envelope then wraps, and returns null for
 * effects it does not map.
 */
package com.seldaro.ai.training

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds canonical event envelopes (seq/src/ts/job/attempt + payload).
 */
object CanonicalEvents {
    const val SRC_OWNER = "owner"
    const val SRC_RUNNER = "runner"

    /** Wrap a payload. Payload keys that collide with envelope keys are dropped. */
    fun envelope(
        seq: Long,
        src: String,
        ts: String,
        job: String,
        attempt: Int,
        type: String,
        payload: JsonObject,
    ): JsonObject = buildJsonObject {
        put("v", 1)
        put("seq", seq)
        put("src", src)
        put("ts", ts)
        put("job", job)
        put("attempt", attempt)
        put("type", type)
        // Header keys are written first and colliding payload keys are skipped, so a payload can't
        // override them: with seq 3, payload {"seq":9,"x":1} yields seq 3 and x 1.
        for ((k, v) in payload) {
            if (k !in ENVELOPE_KEYS) put(k, v)
        }
    }

    /**
     * This set must match the header keys envelope writes; a header key missing from it would let
     * a payload value replace the header value.
     */
    private val ENVELOPE_KEYS = setOf("v", "seq", "src", "ts", "job", "attempt", "type")

    /**
     * Re-emit a runner payload line as canonical: keep the type-specific payload,
     * but claim runner `src` and the given seq.
     */
    fun reemit(runnerLine: JsonObject, seq: Long): JsonObject = buildJsonObject {
        put("v", 1)
        put("seq", seq)
        put("src", SRC_RUNNER)
        // carry everything except the runner's own v/seq/src
        for ((k, v) in runnerLine) if (k != "v" && k != "seq" && k != "src") put(k, v)
    }

    /** Render a [TransitionEffect] into an owner (type, payload) pair. */
    fun payloadFor(effect: TransitionEffect): Pair<String, JsonObject>? = when (effect) {
        is TransitionEffect.EmitState -> "state" to buildJsonObject {
            // A null from is still written, as JSON null, while null phase and reason below are
            // left out.
            put("from", effect.from?.wire)
            put("to", effect.to.wire)
            effect.phase?.let { put("phase", it) }
            effect.reason?.let { put("reason", it) }
        }
        is TransitionEffect.EmitQueued -> "queued" to buildJsonObject {
            effect.reason?.let { put("reason", it) }
        }
        is TransitionEffect.EmitEnd -> "end" to buildJsonObject {
            put("state", effect.state.wire)
            put("attempt", effect.attempt)
            // The failure is nested as an object encoded with trainingJson, and the key is absent
            // when there is no failure.
            effect.failure?.let { put("failure", trainingJson.encodeToJsonElement(JobFailure.serializer(), it)) }
            put("resumable", effect.resumable)
            put("will_auto_resume", effect.willAutoResume)
            effect.parkedReason?.let { put("parked_reason", it.wire) }
        }
        is TransitionEffect.EmitReopened -> "reopened" to buildJsonObject {
            put("from", effect.from.wire)
            put("action", effect.action.wire)
            put("attempt", effect.attempt)
        }
        is TransitionEffect.EmitWarning -> "warning" to warning(effect.code, effect.message)
        else -> null
    }

    fun warning(code: String, message: String, hint: String? = null): JsonObject = buildJsonObject {
        put("code", code)
        put("message", message)
        // The hint key is omitted, not set to null, when no hint is given.
        hint?.let { put("hint", it) }
    }
}
