package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingStripState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Remembers the handle for the main shell's training strip.
 */
@Composable
fun rememberTrainingStrip(env: TrainingEnvironment, openTraining: () -> Unit): TrainingStripHandle {
    // Picked once per env: without a wired local host the strip watches a flow that stays empty.
    val jobsState = remember<StateFlow<List<TrainingJobSummary>>>(env) {
        if (TrainingAvailability.hasLocalHost(env.platform) && env.localWired) env.controllerFor(TrainingHost.Local).jobs
        else MutableStateFlow(emptyList())
    }.collectAsState()
    val jobs by jobsState
    // Acknowledged job keys live only while this composable stays in composition.
    val seen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val strip = TrainingStripState.of(jobs, seen.value)
    // The lambda reads jobs through the delegate, so it sees the current list, not the one at
    // remember time.
    val open = remember(jobsState, openTraining) {
        { jobId: String? ->
            // Acknowledge any settled/failed job being viewed, then hand off.
            val target = jobs.firstOrNull { it.id == jobId }
            // Only failed or settled jobs are acknowledged; running ones stay on the strip.
            if (target != null && (target.state == JobState.FAILED || target.settled)) {
                seen.value = seen.value + TrainingStripState.ackKey(target)
            }
            // A null jobId opens training without posting a request.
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
    LaunchedEffect(requests.value) {
        val pending = requests.value ?: return@LaunchedEffect
        // Only chat requests are consumed here; others stay pending for the training screen.
        // consumeIf re-checks the type, so a request replaced in between is not delivered.
        when (pending) {
            is TrainingRequest.ChatWith -> TrainingRequests.consumeIf { it is TrainingRequest.ChatWith }?.let {
                onChatWith((it as TrainingRequest.ChatWith).chatId)
            }
            else -> onOpenTraining()
        }
    }
}

fun trainingPaletteEnabled(env: TrainingEnvironment, targets: List<TrainingTarget>): Boolean =
    TrainingAvailability.paletteEnabled(env.platform, targets)
