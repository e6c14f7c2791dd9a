/*
 * Encodes UpdateRecommendationConfigRequest to JSON. Optional fields left unset are absent from
 * the output rather than sent as null, and a chosen algorithm is written by its enum name.
 */
package com.seldaro.core.feature.recommendation

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.network.AppJson
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateRecommendationConfigRequestTest {

    @Test
    fun chosenAlgorithmIsSentAndAnUnsetOneIsLeftOut() {
        fun body(request: UpdateRecommendationConfigRequest) =
            AppJson.json.encodeToString(UpdateRecommendationConfigRequest.serializer(), request)
        assertEquals(
            """{"id":"c1","businessId":"b1","algorithm":"SIMILAR_PRODUCTS"}""",
            body(UpdateRecommendationConfigRequest("c1", "b1", algorithm = RecommendationAlgorithm.SIMILAR_PRODUCTS)),
        )
        // Only id, businessId and the one field that was set appear, in that order.
        assertEquals("""{"id":"c1","businessId":"b1","maxItems":5}""", body(UpdateRecommendationConfigRequest("c1", "b1", maxItems = 5)))
    }
}
