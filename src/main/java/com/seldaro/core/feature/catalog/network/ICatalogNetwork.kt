/*
 * Declares the catalog network operations in two forms. One form is suspend functions that return
 * a Result; the other is deprecated suspend functions that pass the outcome to a callback. Each
 * deprecated member's ReplaceWith names its Async counterpart, so the IDE quick-fix can rewrite
 * callers. The replacements change the payload type: for example, share's callback receives a
 * nullable CatalogResponse, but shareAsync yields a Catalog inside a Result.
 */
package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.Catalog

public interface ICatalogNetwork {
    /**
     * Preferred API: use Result<T> directly.
     */
    public suspend fun createAsync(request: CreateCatalogRequest): Result<Catalog>
    public suspend fun updateAsync(request: UpdateCatalogRequest): Result<Catalog>
    public suspend fun retrieveAsync(request: RetrieveCatalogRequest): Result<List<Catalog>>
    public suspend fun shareAsync(request: ShareCatalogRequest): Result<Catalog>
    public suspend fun unshareAsync(request: UnshareCatalogRequest): Result<Catalog>
    /**
     * Takes the bare share token instead of a request object and yields a PublicCatalog.
     */
    public suspend fun publicByTokenAsync(shareToken: String): Result<PublicCatalog>
    /**
     * Unlike the other mutating calls, delete keeps CatalogResponse as its payload.
     */
    public suspend fun deleteAsync(request: DeleteCatalogRequest): Result<CatalogResponse>

    /**
     * Deprecated callback-based APIs. Prefer the Async variants above.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    public suspend fun create(request: CreateCatalogRequest, onResult: (CatalogResponse?) -> Unit)
    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    public suspend fun update(request: UpdateCatalogRequest, onResult: (CatalogResponse?) -> Unit)
    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    public suspend fun retrieve(request: RetrieveCatalogRequest, onResult: (List<Catalog>) -> Unit)
    @Deprecated("Use shareAsync", ReplaceWith("shareAsync(request)"))
    public suspend fun share(request: ShareCatalogRequest, onResult: (CatalogResponse?) -> Unit)
    @Deprecated("Use unshareAsync", ReplaceWith("unshareAsync(request)"))
    public suspend fun unshare(request: UnshareCatalogRequest, onResult: (CatalogResponse?) -> Unit)
    @Deprecated("Use publicByTokenAsync", ReplaceWith("publicByTokenAsync(shareToken)"))
    public suspend fun publicByToken(shareToken: String, onResult: (PublicCatalog?) -> Unit)
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    public suspend fun delete(request: DeleteCatalogRequest, onResult: (CatalogResponse?) -> Unit)
}
