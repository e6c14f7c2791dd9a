/*
 * Lists the feed media kinds, each carrying its own name as a string value.
 */
package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

@Serializable
enum class FeedMediaType(val value: String) {
    TEXT("TEXT"),
    IMAGE("IMAGE"),
    VIDEO("VIDEO"),
    MIXED("MIXED")
}
