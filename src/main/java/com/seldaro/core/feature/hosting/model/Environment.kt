package com.seldaro.core.feature.hosting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A hosting environment — dev / qa / uat / prod — under a [Site].
 *
 * Each environment carries its host in [host] and a pointer to its current
 * [com.seldaro.core.feature.hosting.model.Deployment].
 */
@Serializable
data class Environment(
    /** FK to the owning [Site] document id. */
    val siteId: String = "",
    /** One of [HostingEnv.ALL]. */
    val name: String = HostingEnv.PROD,
    /** Fully-qualified host for this environment. */
    val host: String = "",
    /** FK to the currently-promoted [Deployment] document id. Empty = no deploy yet. */
    val currentDeploymentId: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
