package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.feature.experiment.network.CreateExperimentRequest
import com.seldaro.core.feature.experiment.network.CreateExperimentResponse
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
import com.seldaro.core.feature.experiment.network.RecordConversionRequest
import com.seldaro.core.feature.experiment.network.RecordConversionResponse
import com.seldaro.core.feature.experiment.network.RecordImpressionRequest
import com.seldaro.core.feature.experiment.network.RecordImpressionResponse
import com.seldaro.core.feature.experiment.network.RetrieveExperimentRequest
import com.seldaro.core.feature.experiment.network.RetrieveExperimentResponse
import com.seldaro.core.feature.experiment.network.UpdateExperimentRequest
import com.seldaro.core.feature.experiment.network.UpdateExperimentResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Runs the experiment calls on a background scope and reports results to callbacks.
class ExperimentNetwork : IExperimentNetwork {

    companion object {
        /**
         * This resolves the instance through Koin, so ExperimentNetwork must be registered there
         * before the first call, or the lookup throws.
         */
        fun shared(): ExperimentNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * This uses the app-wide AppJson configuration so encoding matches the rest of the network
     * layer.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling the others on this scope. A thrown
     * exception goes to the logging handler, and that call's onResult is never invoked.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ExperimentNetwork"),
    )


    override fun create(
        request: CreateExperimentRequest,
        onResult: (CreateExperimentResponse) -> Unit,
    ) {
        // This returns at once. onResult runs later on a Dispatchers.Default thread, not the
        // caller's thread, so UI work inside it must switch threads itself. The same holds for
        // every method below.
        scope.launch { onResult(createAwait(request)) }
    }
    override fun update(
        request: UpdateExperimentRequest,
        onResult: (UpdateExperimentResponse) -> Unit,
    ) {
        scope.launch { onResult(updateAwait(request)) }
    }
    override fun retrieve(
        request: RetrieveExperimentRequest,
        onResult: (RetrieveExperimentResponse) -> Unit,
    ) {
        scope.launch { onResult(retrieveAwait(request)) }
    }
    override fun start(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse) -> Unit,
    ) {
        scope.launch { onResult(startAwait(request)) }
    }
    override fun pause(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse) -> Unit,
    ) {
        scope.launch { onResult(pauseAwait(request)) }
    }
    override fun complete(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse) -> Unit,
    ) {
        scope.launch { onResult(completeAwait(request)) }
    }
    override fun recordImpression(
        request: RecordImpressionRequest,
        onResult: (RecordImpressionResponse) -> Unit,
    ) {
        scope.launch { onResult(recordImpressionAwait(request)) }
    }
    override fun recordConversion(
        request: RecordConversionRequest,
        onResult: (RecordConversionResponse) -> Unit,
    ) {
        scope.launch { onResult(recordConversionAwait(request)) }
    }
}
