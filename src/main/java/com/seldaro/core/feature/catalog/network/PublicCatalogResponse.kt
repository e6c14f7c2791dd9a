package com.seldaro.core.feature.catalog.network

import kotlinx.serialization.Serializable

/**
 * Ответ с публичным каталогом.
 */
@Serializable
data class PublicCatalogResponse(
    val payload: PublicCatalog? = null,
)
