/*
 * Holds the follower and following counts and a follow flag for one feature object, as a
 * serializable data class.
 */
package com.seldaro.core.feature.follow.model

import com.seldaro.core.constant.FeatureType
import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks any field still succeeds, with counts
 * falling back to zero.
 */
@Serializable
data class FollowStats(
    val featureObjectId: String = "",
    val featureType: String = FeatureType.BUSINESS.value,
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val isFollowing: Boolean = false
) : BaseDataClass()
