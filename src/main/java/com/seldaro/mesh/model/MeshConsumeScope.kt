/*
 * Four consume scopes; kotlinx.serialization encodes each by its snake_case SerialName rather than
 * its constant name.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshConsumeScope {
    @SerialName("own_only") OWN_ONLY,
    @SerialName("org_only") ORG_ONLY,
    @SerialName("fleet") FLEET,
    @SerialName("open_pool") OPEN_POOL
}
