/*
 * Bundles a nullable strip state with a callback that takes a nullable job id.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingStripState

class TrainingStripHandle(val state: TrainingStripState?, val open: (jobId: String?) -> Unit)
