/*
 * Declares the network contract for product variants and variant groups, offering each operation
 * in two shapes. The callback form accepts a nullable request and reports through onResult with a
 * nullable response, so null is the only failure signal that signature can carry. The Async form
 * requires a non-null request and returns a Result, so a failure arrives as an exception inside
 * the Result. Every callback method has an Async partner that uses the same request and response
 * types.
 */
package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Nine callback operations, five for variants and four for groups, each with a matching Async
 * method, so an implementation supplies eighteen members.
 */
interface IProductVariantNetwork {

    // -------------------------
    // VARIANTS
    // -------------------------

    suspend fun createVariant(
        request: CreateProductVariantRequest?,
        onResult: (CreateProductVariantResponse?) -> Unit
    )

    /**
     * The response is nullable, so callers must check it for null before reading any fields.
     */
    suspend fun updateVariant(
        request: UpdateProductVariantRequest?,
        onResult: (UpdateProductVariantResponse?) -> Unit
    )

    /**
     * One request yields one response object for the whole retrieval.
     */
    suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest?,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    )

    /**
     * A null response is the only way this signature can report that the delete did not succeed.
     */
    suspend fun deleteVariant(
        request: DeleteProductVariantRequest?,
        onResult: (DeleteProductVariantResponse?) -> Unit
    )

    /**
     * Takes one request for the whole batch and reports one response for it, not one per variant.
     */
    suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest?,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    )

    // -------------------------
    // GROUPS
    // -------------------------

    suspend fun createGroup(
        request: CreateVariantGroupRequest?,
        onResult: (CreateVariantGroupResponse?) -> Unit,
    )

    /**
     * Trailing comma in the parameter list is allowed in Kotlin and has no effect.
     */
    suspend fun updateGroup(
        request: UpdateVariantGroupRequest?,
        onResult: (UpdateVariantGroupResponse?) -> Unit,
    )

    /**
     * Like retrieveVariants, a single nullable response answers the whole request.
     */
    suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest?,
        onResult: (RetrieveVariantGroupResponse?) -> Unit
    )

    /**
     * Callers must handle a null response, since the callback has no separate error parameter.
     */
    suspend fun deleteGroup(
        request: DeleteVariantGroupRequest?,
        onResult: (DeleteVariantGroupResponse?) -> Unit,
    )

    /**
     * Result-returning partner of bulkCreateVariants; the request cannot be null here.
     */
    suspend fun bulkCreateVariantsAsync(request: BulkCreateProductVariantRequest): Result<BulkCreateProductVariantResponse>

    /**
     * Use getOrNull, getOrThrow or onFailure on the Result to reach the response or its exception.
     */
    suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse>

    /**
     * Non-null counterpart of createVariant, with failure carried inside the Result instead of a
     * null.
     */
    suspend fun createVariantAsync(request: CreateProductVariantRequest): Result<CreateProductVariantResponse>

    /**
     * Result-returning form of deleteGroup.
     */
    suspend fun deleteGroupAsync(
        request: DeleteVariantGroupRequest,
    ): Result<DeleteVariantGroupResponse>

    /**
     * Result-returning form of deleteVariant.
     */
    suspend fun deleteVariantAsync(request: DeleteProductVariantRequest): Result<DeleteProductVariantResponse>

    /**
     * Result-returning form of retrieveGroups, taking a non-null request.
     */
    suspend fun retrieveGroupsAsync(
        request: RetrieveVariantGroupRequest
    ): Result<RetrieveVariantGroupResponse>

    /**
     * Result-returning form of retrieveVariants, taking a non-null request.
     */
    suspend fun retrieveVariantsAsync(
        request: RetrieveProductVariantRequest
    ): Result<RetrieveProductVariantResponse>

    /**
     * Result-returning form of updateGroup.
     */
    suspend fun updateGroupAsync(
        request: UpdateVariantGroupRequest,
    ): Result<UpdateVariantGroupResponse>

    /**
     * Result-returning form of updateVariant.
     */
    suspend fun updateVariantAsync(
        request: UpdateProductVariantRequest,
    ): Result<UpdateProductVariantResponse>

}
