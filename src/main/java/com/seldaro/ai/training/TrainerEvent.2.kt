package com.seldaro.ai.training

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes one NDJSON line into a typed [TrainerEvent].
 *
 * Lenient: unknown `type`s become [TrainerEvent.Unknown], a line that isn't
 * v1-compatible becomes [TrainerEvent.Malformed] — neither is ever thrown.
 */
fun decodeTrainerEvent(line: String): TrainerEvent {
    val trimmed = line.trim()
    // Whitespace-only lines land here too. The Malformed result carries the untrimmed input.
    if (trimmed.isEmpty()) return TrainerEvent.Malformed(line, "empty line")
    val element = try {
        // Parsing uses the trimmed text, so surrounding whitespace or a trailing newline never
        // causes a parse failure.
        Json.parseToJsonElement(trimmed)
    } catch (e: Exception) {
        // Keep only the first line of the parser's message.
        val detail = e.message?.lineSequence()?.firstOrNull() ?: "parse error"
        // Any parser exception becomes a Malformed value here, so this function never throws on
        // bad input.
        return TrainerEvent.Malformed(line, "not valid JSON: $detail")
    }
    // Valid JSON that is an array or primitive is still rejected. Only a top-level object is an
    // event.
    val o = element as? JsonObject
        ?: return TrainerEvent.Malformed(line, "not a JSON object")
    // Passes the untrimmed line, so raw keeps the exact text that was read.
    return decodeTrainerEvent(o, line)
}

/** Decode an already-parsed JSON object (e.g. an array element). */
fun decodeTrainerEvent(obj: JsonObject): TrainerEvent = decodeTrainerEvent(obj, null)

private fun decodeTrainerEvent(o: JsonObject, line: String?): TrainerEvent {
    // For the object overload there is no source line, so raw is the object re-serialised, which
    // need not match the original text byte for byte.
    val raw = line ?: o.toString()
    // An absent "v" is accepted as v1. Only a present value that does not read as 1 is rejected.
    o["v"]?.let {
        if (asLong(it) != 1L) return TrainerEvent.Malformed(raw, "not a v1 event (v=$it)")
    }
    // A line with no string "type" has nothing to dispatch on, so it is Malformed rather than
    // Unknown.
    val type = o.str("type") ?: return TrainerEvent.Malformed(raw, "missing string field 'type'")

    // Unrecognised types become Unknown with the object kept, not Malformed, so a newer event kind
    // does not count as a bad line.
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
            gpuLeaseWaitedS = o.obj("gpu_lease")?.double_("waited_s"),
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
            tokPerS = o.double_("tok_per_s"),
            peakMemBytes = o.long_("peak_mem_bytes"),
            etaS = o.long_("eta_s"),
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
            truncated = o.long_("truncated"),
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
 * Returns null when "code" is missing, and the caller's mapNotNull then drops that warning.
 * Otherwise, path defaults to "", severity to WARNING, and message to the code itself.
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
 * A failure object without "code" decodes to null, so End.failure is null. The retryable and
 * resumable flags default to false, not null.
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
