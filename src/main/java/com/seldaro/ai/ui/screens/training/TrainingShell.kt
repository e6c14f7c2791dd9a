package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary

/** Helpers for the training shell: the active job and the palette commands. */
object TrainingShell {

    /** The single in-flight job worth acting on (running/starting/stopping/finalizing first, then queued). */
    fun activeJob(jobs: List<TrainingJobSummary>): TrainingJobSummary? = jobs.firstOrNull {
        // List order decides within each group, and any of these states beats a queued job that
        // comes earlier.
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
        // With training disabled, none of these commands reach the palette.
        if (!enabled) return emptyList()
        // jobs() is read when a command runs, not when the list is built. With no active job, show
        // and cancel just open training without posting a request.
        return listOf(
            PaletteCommand("action.training_start", "Start training…", group = "Actions",
                keywords = "train fine-tune finetune lora wizard model",
                action = { post(openTraining, TrainingRequest.NewTraining) }),
            PaletteCommand("action.model_import", "Import model…", group = "Actions",
                keywords = "gguf byom bring your own model hugging face folder import",
                action = { post(openTraining, TrainingRequest.ImportModel) }),
            PaletteCommand("action.training_show", "Show running training", group = "Actions",
                keywords = "training job progress status", action = {
                val job = activeJob(jobs())
                if (job != null) post(openTraining, TrainingRequest.OpenJob(job.id)) else openTraining()
            }),
            PaletteCommand("action.training_cancel", "Cancel training…", group = "Actions",
                keywords = "stop training job checkpoint", action = {
                val job = activeJob(jobs())
                if (job != null) post(openTraining, TrainingRequest.CancelJob(job.id)) else openTraining()
            }),
        )
    }

    /**
     * The request is posted before onDone opens training.
     */
    private fun post(onDone: () -> Unit, request: TrainingRequest) {
        TrainingRequests.post(request)
        onDone()
    }
}
