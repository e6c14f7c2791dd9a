package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.FlowCollector

/** Routes the setup events of a started job into the view model. */
private class SetupEventCollector(
    private val model: TrainingWizardViewModel,
    private val start: StartResult,
) : FlowCollector<TrainerEvent> {
    override suspend fun emit(event: TrainerEvent) {
        // Every event is tagged with the job id of the start it belongs to.
        model.onSetupEvent(start.jobId, event)
    }
}
