/*
 * Holds the current experiment, the experiment list and the feature-flag list as three separate
 * state flows. Callers read them through the interface's read-only types and write them only
 * through the emit methods, while clear resets all three to defaults.
 */
package com.seldaro.commerce.feature.experiment.repository

import com.seldaro.core.feature.experiment.model.Experiment
import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ExperimentRepository : IExperimentRepository {

    private val _experimentState = MutableStateFlow(
        Experiment()
    )
    override val experiment: StateFlow<Experiment> = _experimentState

    private val _allExperiments = MutableStateFlow<List<Experiment>>(mutableListOf())
    override val allExperiments: StateFlow<List<Experiment>> = _allExperiments

    private val _allFeatureFlags = MutableStateFlow<List<FeatureFlag>>(mutableListOf())
    override val allFeatureFlags: StateFlow<List<FeatureFlag>> = _allFeatureFlags

    /**
     * StateFlow keeps only the latest value, and collectors are not notified when the emitted
     * value equals the current one.
     */
    override suspend fun emitExperiment(value: Experiment) {
        _experimentState.emit(value)
    }

    override suspend fun emitAllExperiments(value: List<Experiment>) {
        _allExperiments.emit(value)
    }

    override suspend fun emitAllFeatureFlags(value: List<FeatureFlag>) {
        _allFeatureFlags.emit(value)
    }

    /**
     * This is not on the interface, so only holders of the concrete class can reset the state.
     */
    fun clear() {
        _experimentState.value = Experiment()

        _allExperiments.value = mutableListOf()
        _allFeatureFlags.value = mutableListOf()
    }
}
