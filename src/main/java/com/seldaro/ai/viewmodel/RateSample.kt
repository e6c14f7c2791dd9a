package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingController

/**
 * Rate one test sample and record it as feedback, which "Retrain from here" can turn
 * into training data.
 */
suspend fun rateSample(
    controller: TrainingController,
    sample: ModelTestSample,
): String {
    // If recording throws, the exception propagates and no confirmation is returned.
    controller.recordFeedback(sample)
    return "Rating saved — it can become training data with \"Retrain from here\"."
}
