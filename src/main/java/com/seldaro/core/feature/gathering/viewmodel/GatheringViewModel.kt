package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.feature.gathering.model.MyMembership
import com.seldaro.core.feature.gathering.network.GatheringResponse
import com.seldaro.core.log.SeldaroLogger

/**
 * A blank gatheringId on the membership counts as a match; a null myMembership yields null.
 */
fun GatheringResponse.membershipFor(gatheringId: String): MyMembership? =
    myMembership?.let { p ->
        if (p.gatheringId.isBlank() || p.gatheringId == gatheringId) {
            p
        } else {
            SeldaroLogger.e("GatheringViewModel", "myMembership for '${p.gatheringId}' arrived on a response for '$gatheringId'")
            null   // drop membership belonging to another gathering
        }
    }
