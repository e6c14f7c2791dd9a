/*
 * Serializable record linking one key to another by a named relation, with an optional payload.
 */
package com.seldaro.core.feature.knowledge.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from serialized input decode to those defaults.
 */
@Serializable
data class KnowledgeRelation(
    val businessId: String = "",
    val fromKey: String = "",
    val toKey: String = "",
    val relation: String = "",
    val payload: String? = null,
    val isDeleted: Int = 0
): BaseDataClass()
