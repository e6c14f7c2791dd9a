package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingHost

/**
 * A one-shot intent posted for the training flow to act on.
 *
 * A request is dropped into [TrainingRequests] and consumed once, so posting
 * one never needs a live reference to the training UI.
 */
sealed interface TrainingRequest {

    /** Whether this request belongs on the training surface at all. */
    val forTrainingScreen: Boolean get() = this !is ChatWith

    /** Land on the training screen with the recipe form ready. */
    data object NewTraining : TrainingRequest

    /** Import an externally trained model. */
    data object ImportModel : TrainingRequest

    /** Open a training job in the progress / results view. The
     *  [host] names which host holds the job. */
    data class OpenJob(
        val jobId: String,
        val host: TrainingHost = TrainingHost.Local,
    ) : TrainingRequest

    /** Train this model further, starting from the given job and model. */
    data class RetrainFrom(
        val jobId: String,
        val modelId: String?,
        val host: TrainingHost = TrainingHost.Local,
    ) : TrainingRequest

    /** Open a model in the Chat screen. */
    data class ChatWith(val chatId: String) : TrainingRequest

    /** Cancel a still-running job. */
    data class CancelJob(
        val jobId: String,
        val host: TrainingHost = TrainingHost.Local,
    ) : TrainingRequest

    /** Compare a run's model. */
    data class CompareModel(
        val modelId: String,
        val host: TrainingHost = TrainingHost.Local,
    ) : TrainingRequest
}
