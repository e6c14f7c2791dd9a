package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

/**
 * One tool backed by a REST endpoint, called by [name] and mapped onto
 * [method] + [pathTemplate].
 *
 * @property method HTTP method, e.g. GET, POST, PUT, PATCH, DELETE.
 * @property pathTemplate REST path with `{param}` placeholders.
 * @property requiredScope scope the tool needs (null = none).
 * @property readOnly true = no mutating call.
 */
@Serializable
data class PackToolSpec(
    val name: String,
    val description: String = "",
    val method: String = "GET",
    val pathTemplate: String,
    val pathParams: List<PackParamSpec> = emptyList(),
    val queryParams: List<PackParamSpec> = emptyList(),
    val bodyParams: List<PackParamSpec> = emptyList(),
    val requiredScope: String? = null,
    val readOnly: Boolean = true,
)
