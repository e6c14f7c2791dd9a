/*
 * Serializable categories whose @SerialName matches each constant's value string, so the JSON form
 * and value stay in step.
 */
package com.seldaro.core.constant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FeatureType(val value: String) {
    @SerialName("business")
    BUSINESS("business"),
    @SerialName("store")
    STORE("store"),
    @SerialName("user")
    USER("user"),
    @SerialName("product")
    PRODUCT("product"),
    @SerialName("post")
    POST("post"),
    @SerialName("feed_post")
    FEED_POST("feed_post"),
}
