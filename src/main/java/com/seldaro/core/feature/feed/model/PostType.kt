package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

/**
 * Enum representing the different types of content that can be shared in a post.
 */
@Serializable
enum class PostType(val value: String) {
    /**
     * A photo post.
     */
    PHOTO("PHOTO"),

    /**
     * A video post.
     */
    VIDEO("VIDEO"),

    /**
     * A text-only post.
     */
    TEXT("TEXT"),

    /**
     * A reel post.
     */
    REEL("REEL"),

    /**
     * An album post.
     */
    ALBUM("ALBUM");
}
