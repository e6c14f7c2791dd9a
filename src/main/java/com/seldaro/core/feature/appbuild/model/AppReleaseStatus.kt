package com.seldaro.core.feature.appbuild.model

import kotlinx.serialization.Serializable

/**
 * Represents the lifecycle status of a release build.
 */
@Serializable
enum class AppReleaseStatus {
    /** Build is waiting in queue */
    QUEUED,
    /** Build is currently in progress */
    BUILDING,
    /** Build completed successfully */
    SUCCEEDED,
    /** Build failed */
    FAILED,
    /** Release is being distributed */
    DISTRIBUTING,
    /** Release is published */
    PUBLISHED,
    /** Release has been archived */
    ARCHIVED
}
