package com.seldaro.ai.ai

/** The non-text modality carried by a [MediaAttachment]. */
enum class MediaKind {
    /** A still image (photo, screenshot). */
    IMAGE,

    /** An audio clip / voice note. */
    AUDIO,

    /** A video clip. */
    VIDEO,

    /** A document (PDF, text file, …). */
    DOCUMENT,
}
