/*
 * Decodes the server's reply to creating a bundle; a missing key takes its default, so payload is
 * null when absent.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductBundleResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductBundle? = null
)
