/*
 * Connects the main shell to training: it picks the job to act on, builds palette commands,
 * exposes a strip handle and routes pending requests. Palette commands and the strip's open action
 * post a TrainingRequest to the shared TrainingRequests holder, then call the open-training
 * callback. TrainingRequestRouter watches that holder. Chat requests are consumed there and passed
 * to the chat callback, while any other request only opens training and stays pending.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingStripState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Helpers for the training shell: the active job and the palette commands. */
object TrainingShell {

    /** The single in-flight job worth acting on (running/starting/stopping/finalizing first, then queued). */
    fun activeJob(jobs: List<TrainingJobSummary>): TrainingJobSummary? = jobs.firstOrNull {
        // The active states win over QUEUED whatever the list order, so [QUEUED a, RUNNING b]
        // yields b. Within a tier the first in list order wins, and the result is null when
        // nothing matches.
        it.state == JobState.RUNNING || it.state == JobState.STARTING ||
            it.state == JobState.STOPPING || it.state == JobState.FINALIZING
    } ?: jobs.firstOrNull { it.state == JobState.QUEUED }

    /**
     * Training palette commands; empty when training is disabled.
     */
    fun paletteCommands(
        enabled: Boolean,
        jobs: () -> List<TrainingJobSummary>,
        openTraining: () -> Unit,
    ): List<PaletteCommand> {
        if (!enabled) return emptyList()
        // Show and cancel read the job list only when performed. With no active job, both fall
        // back to just opening training.
        return listOf(
            PaletteCommand("action.training_start", "Start training…", group = "Actions",
                keywords = "train fine-tune finetune lora wizard model",
                perform = { post(openTraining, TrainingRequest.NewTraining) }),
            PaletteCommand("action.model_import", "Import model…", group = "Actions",
                keywords = "gguf byom bring your own model hugging face folder import",
                perform = { post(openTraining, TrainingRequest.ImportModel) }),
            PaletteCommand("action.training_show", "Show running training", group = "Actions",
                keywords = "training job progress status", perform = {
                val job = activeJob(jobs())
                if (job != null) post(openTraining, TrainingRequest.OpenJob(job.id)) else openTraining()
            }),
            PaletteCommand("action.training_cancel", "Cancel training…", group = "Actions",
                keywords = "stop training job checkpoint", perform = {
                val job = activeJob(jobs())
                if (job != null) post(openTraining, TrainingRequest.CancelJob(job.id)) else openTraining()
            }),
        )
    }

    private fun post(onDone: () -> Unit, request: TrainingRequest) {
        // The request is posted before onDone runs, so it is already pending when training opens.
        TrainingRequests.post(request)
        onDone()
    }
}

/**
 * Remembers the handle for the main shell's training strip.
 */
@Composable
fun rememberTrainingStrip(env: TrainingEnvironment, openTraining: () -> Unit): TrainingStripHandle {
    // Keyed on env. Without a local host and a wired local controller, the strip sees a fixed
    // empty list.
    val jobsState = remember<StateFlow<List<TrainingJobSummary>>>(env) {
        if (TrainingAvailability.hasLocalHost(env.platform) && env.localWired) env.controllerFor(TrainingHost.Local).jobs
        else MutableStateFlow(emptyList())
    }.collectAsState()
    val jobs by jobsState
    // Ack keys of jobs already viewed, remembered only while this stays in composition.
    val seen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val strip = TrainingStripState.of(jobs, seen.value)
    // The lambda reads the delegated jobs at call time, so it gets the latest list even though it
    // is keyed only on the state object and the callback.
    val open = remember(jobsState, openTraining) {
        { jobId: String? ->
            // Acknowledge any settled/failed job being viewed, then hand off.
            val target = jobs.firstOrNull { it.id == jobId }
            // Only failed or settled jobs are acknowledged; opening a running job leaves it
            // unacknowledged.
            if (target != null && (target.state == JobState.FAILED || target.settled)) {
                seen.value = seen.value + TrainingStripState.ackKey(target)
            }
            // A null id just opens training, with no job request.
            jobId?.let { TrainingRequests.post(TrainingRequest.OpenJob(it)) }
            openTraining()
        }
    }
    return TrainingStripHandle(strip, open)
}

/**
 * Routes a pending [TrainingRequest] to the matching action; chat requests are consumed here.
 */
@Composable
fun TrainingRequestRouter(onOpenTraining: () -> Unit, onChatWith: (String) -> Unit) {
    val requests = TrainingRequests.current.collectAsState()
    // Re-runs whenever the pending value changes; a null value does nothing.
    LaunchedEffect(requests.value) {
        val pending = requests.value ?: return@LaunchedEffect
        when (pending) {
            is TrainingRequest.ChatWith -> TrainingRequests.consumeIf { it is TrainingRequest.ChatWith }?.let {
                // consumeIf checks the type again, so if the request changed in the meantime
                // nothing is consumed and onChatWith is not called.
                onChatWith((it as TrainingRequest.ChatWith).chatId)
            }
            else -> onOpenTraining()
        }
    }
}

fun trainingPaletteEnabled(env: TrainingEnvironment, targets: List<TrainingTarget>): Boolean =
    TrainingAvailability.paletteEnabled(env.platform, targets)
