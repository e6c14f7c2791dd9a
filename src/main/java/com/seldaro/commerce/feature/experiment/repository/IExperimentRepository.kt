/*
 * Declares read-only flows for the current experiment, all experiments and all feature flags. Each
 * flow is paired with a suspending emit method that replaces its whole value.
 */
package com.seldaro.commerce.feature.experiment.repository

import com.seldaro.core.feature.experiment.model.Experiment
import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.coroutines.flow.StateFlow

interface IExperimentRepository {
    val experiment: StateFlow<Experiment>
    val allExperiments: StateFlow<List<Experiment>>
    val allFeatureFlags: StateFlow<List<FeatureFlag>>

    suspend fun emitExperiment(value: Experiment)
    suspend fun emitAllExperiments(value: List<Experiment>)
    suspend fun emitAllFeatureFlags(value: List<FeatureFlag>)
}
