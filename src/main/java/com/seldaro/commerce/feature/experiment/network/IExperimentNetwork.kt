/*
 * Declares the experiment operations, each in two forms: a callback method that passes the
 * response or null to onResult, and a suspend *Async method that returns a Result. Besides create,
 * update and retrieve, it covers recording impressions and conversions and the start, pause and
 * complete actions.
 */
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

/**
 * Internal, so only this module can implement or call it; both forms of each operation take the
 * same request type.
 */
internal interface IExperimentNetwork {
    fun create(request: CreateExperimentRequest, onResult: (CreateExperimentResponse?) -> Unit)
    fun update(request: UpdateExperimentRequest, onResult: (UpdateExperimentResponse?) -> Unit)
    fun retrieve(request: RetrieveExperimentRequest, onResult: (RetrieveExperimentResponse?) -> Unit)
    /**
     * recordImpression and recordConversion each have their own request and response types, unlike
     * the three lifecycle actions below.
     */
    fun recordImpression(request: RecordImpressionRequest, onResult: (RecordImpressionResponse?) -> Unit)
    fun recordConversion(request: RecordConversionRequest, onResult: (RecordConversionResponse?) -> Unit)
    /**
     * start, pause and complete share ExperimentActionRequest and ExperimentActionResponse, so a
     * request built for one action also compiles when passed to another.
     */
    fun start(request: ExperimentActionRequest, onResult: (ExperimentActionResponse?) -> Unit)
    fun pause(request: ExperimentActionRequest, onResult: (ExperimentActionResponse?) -> Unit)
    fun complete(request: ExperimentActionRequest, onResult: (ExperimentActionResponse?) -> Unit)

    suspend fun createAsync(request: CreateExperimentRequest): Result<CreateExperimentResponse>

    suspend fun updateAsync(request: UpdateExperimentRequest): Result<UpdateExperimentResponse>

    suspend fun retrieveAsync(request: RetrieveExperimentRequest): Result<RetrieveExperimentResponse>

    /**
     * The async group lists the lifecycle actions before the recording calls, the reverse of the
     * callback group; the order has no effect on implementers.
     */
    suspend fun startAsync(request: ExperimentActionRequest): Result<ExperimentActionResponse>

    suspend fun pauseAsync(request: ExperimentActionRequest): Result<ExperimentActionResponse>

    suspend fun completeAsync(request: ExperimentActionRequest): Result<ExperimentActionResponse>

    suspend fun recordImpressionAsync(request: RecordImpressionRequest): Result<RecordImpressionResponse>

    suspend fun recordConversionAsync(request: RecordConversionRequest): Result<RecordConversionResponse>
}
