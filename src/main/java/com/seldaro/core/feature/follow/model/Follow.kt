/*
 * Serializable record linking a follower to a feature object; absent fields decode to defaults,
 * with featureType falling back to FeatureType.BUSINESS.value.
 */
package com.seldaro.core.feature.follow.model

import com.seldaro.core.constant.FeatureType
import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Follow(
    val followerId: String = "",
    val followerName: String = "",
    val featureObjectId: String = "",
    val featureType: String = FeatureType.BUSINESS.value,
    val followingName: String = "",
    val isDeleted: Int = 0,
):BaseDataClass()
