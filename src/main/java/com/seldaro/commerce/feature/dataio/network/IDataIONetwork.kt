/*
 * Declares a callback-based contract for creating export and import jobs and checking their
 * status. The methods do not suspend and return nothing; each result arrives as a nullable value
 * passed to onResult.
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateExportResponse
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
import com.seldaro.core.feature.dataio.network.ExportJobStatusResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.dataio.network.ImportJobStatusResponse

interface IDataIONetwork {

    fun createExport(request: CreateExportRequest, onResult: (CreateExportResponse?) -> Unit)

    /**
     * Export and import status lookups take the same request type and differ only in the response
     * type.
     */
    fun getExportJobStatus(request: GetJobStatusRequest, onResult: (ExportJobStatusResponse?) -> Unit)

    fun createImport(request: CreateImportRequest, onResult: (CreateImportResponse?) -> Unit)

    fun getImportJobStatus(request: GetJobStatusRequest, onResult: (ImportJobStatusResponse?) -> Unit)
}
