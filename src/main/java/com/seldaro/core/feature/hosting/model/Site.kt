package com.seldaro.core.feature.hosting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A hosted site, identified by its `slug` and owned by a user and a business.
 *
 * `defaultEnv` names the environment used for the site, `"prod"` unless set.
 */
@Serializable
data class Site(
    val slug: String = "",
    val displayName: String = "",
    val ownerBusinessId: String = "",
    val ownerUserId: String = "",
    val appId: String = "",
    val defaultEnv: String = "prod",
    val isDeleted: Int = 0,
) : BaseDataClass()
