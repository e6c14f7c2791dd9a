/*
 * Keeps a job's live view current: each trainer event is folded into caller-owned mutable state,
 * and then the whole state is sent again as one JobSnapshot through publish. The state is the
 * metric points with their (step, kind) dedup set, the summary held in a Ref, the log tail, and
 * the latest sample per prompt id and variant. The caller seeds these from a first fetch before
 * events arrive, so points fetched earlier are not added twice. Step or Eval events without a
 * step, and event kinds not handled here, return without publishing.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobSummary
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Folds one event into the accumulated state and publishes. */
internal class ObserveCollector(
    private val seenPoints: HashSet<Pair<Long, String>>,
    private val points: MutableList<MetricPoint>,
    private val summary: Ref.ObjectRef<TrainingJobSummary>,
    private val logTail: MutableList<String>,
    private val scope: ProducerScope<JobSnapshot>,
    private val samples: LinkedHashMap<Pair<String, String>, JobSample>,
    private val controller: RemoteTrainingController,
    private val jobId: String,
) : FlowCollector<TrainerEvent> {

    override suspend fun emit(value: TrainerEvent) {
        when (value) {
            is TrainerEvent.Step -> {
                // A step event without a step number is dropped. The ("train", step) key keeps a
                // replayed event from adding a second point.
                val s = value.step ?: return
                if (seenPoints.add(s to "train")) {
                    points += MetricPoint(s, "train", value.loss, value.lr, value.gradNorm, value.tokPerSec)
                }
                // stepsDone only moves forward: step 40 replayed after step 50 keeps 50. maxSteps
                // and loss fall back to the earlier values when absent, but etaSeconds is
                // overwritten even with null.
                summary.element = summary.element.copy(
                    stepsDone = maxOf(summary.element.stepsDone, s),
                    stepsTotal = value.maxSteps ?: summary.element.stepsTotal,
                    lastLoss = value.loss ?: summary.element.lastLoss,
                    etaSeconds = value.etaSeconds,
                )
            }

            is TrainerEvent.Eval -> {
                val s = value.step ?: return
                // Any other kind, null included, is stored as eval. Dedup is per (step, kind), so
                // a baseline and an eval at the same step both become points.
                val kind = when (value.kind) {
                    "baseline" -> "baseline"
                    "final" -> "final"
                    else -> "eval"
                }
                if (seenPoints.add(s to kind)) {
                    points += MetricPoint(s, kind, value.evalLoss)
                }
                // Only a baseline updates baselineEvalLoss. Final and eval both update
                // lastEvalLoss.
                summary.element = if (kind == "baseline") {
                    summary.element.copy(baselineEvalLoss = value.evalLoss ?: summary.element.baselineEvalLoss)
                } else {
                    summary.element.copy(lastEvalLoss = value.evalLoss ?: summary.element.lastEvalLoss)
                }
            }

            is TrainerEvent.Sample -> value.toJobSample()
                ?.let { samples[it.promptId to it.variant] = it }

            is TrainerEvent.Phase -> if (value.status != "end") {
                // The phase name changes on any status but "end", so a finished phase stays shown
                // until the next one starts. An end event still reaches publish.
                summary.element = summary.element.copy(phase = value.name ?: summary.element.phase)
            }

            is TrainerEvent.Log -> logTail += "[${value.level ?: "info"}] ${value.message ?: ""}"

            is TrainerEvent.Warning ->
                logTail += "[warning] ${value.code ?: ""}: ${value.message ?: ""}"

            is TrainerEvent.State, is TrainerEvent.End,
            is TrainerEvent.Reopened, is TrainerEvent.Registered -> {
                // These lifecycle events carry no summary fields, so the summary is read again
                // from the controller. A failed or null read keeps the previous summary.
                summary.element = runCatching { controller.get(jobId)?.summary }
                    .getOrNull() ?: summary.element
            }

            else -> return
        }
        // Trimming waits until the tail passes 400 lines and then cuts back to the newest 200: at
        // 401 lines the oldest 201 are removed.
        if (logTail.size > 400) logTail.subList(0, logTail.size - 200).clear()
        publish(scope, summary, points, logTail, samples)
    }
}

/** Sends the current state as one [JobSnapshot]: points downsampled to 500, the newest 200 log lines. */
internal suspend fun publish(
    scope: ProducerScope<JobSnapshot>,
    summary: Ref.ObjectRef<TrainingJobSummary>,
    points: List<MetricPoint>,
    logTail: List<String>,
    samples: Map<Pair<String, String>, JobSample>,
) {
    // The summary is read from the Ref at send time, and the log tail and samples are copied into
    // the snapshot. The send suspends while the flow's buffer is full.
    scope.send(
        JobSnapshot(
            summary = summary.element,
            points = RemoteTrainingController.downsample(points, 500),
            logTail = logTail.takeLast(200),
            samples = samples.values.toList(),
        ),
    )
}
