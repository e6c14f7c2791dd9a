/*
 * Declares the tag calls: create, retrieve, update and delete, each suspending and delivering a
 * nullable response through its callback.
 */
package com.seldaro.commerce.feature.inventory.network.tag

import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.network.DeleteTagResponse
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.CreateTagResponse
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagResponse
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagResponse

/**
 * Every request parameter is non-null, so a caller builds the request before calling; only the
 * response side allows null.
 */
interface ITagNetwork {
    suspend fun create(request: CreateTagRequest, onResult: (response: CreateTagResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveTagRequest, onResult: (response: RetrieveTagResponse?) -> Unit)
    suspend fun update(request: UpdateTagRequest, onResult: (response: UpdateTagResponse?) -> Unit)
    /**
     * Delete uses request and response types from the shared inventory network package rather than
     * the tag package.
     */
    suspend fun delete(request: DeleteTagRequest, onResult: (response: DeleteTagResponse?) -> Unit)
}
