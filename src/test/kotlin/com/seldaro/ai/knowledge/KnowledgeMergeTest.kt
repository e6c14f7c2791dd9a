/*
 * Tests the merge plan for a pulled team KnowledgeEntity against an optional matching local
 * KgEntity. The plan can be Insert, Skip, Overwrite, MarkSynced or Delete, depending on the entity
 * kind, the two timestamps, the tombstone flag and whether the local row is team-owned. It also
 * checks that the pulled author is carried into the stored payload.
 */
package com.seldaro.ai.knowledge

import com.seldaro.ai.db.KgEntity
import com.seldaro.ai.knowledge.KnowledgeMerge.MergeAction
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class KnowledgeMergeTest {

    /**
     * Builds the pulled row with the fixed remote id r1. Its updatedAt matches newer in the test
     * below.
     */
    private fun pulled(kind: String = "rationale", deleted: Int = 0, updated: String = "2024-01-02T00:00:00Z") =
        KnowledgeEntity(kind = kind, name = "auth", summary = "why", payload = """{"a":1}""", authorUserId = "u1", isDeleted = deleted)
            .apply { id = "r1"; createdAt = "2024-01-01T00:00:00Z"; updatedAt = updated }

    /**
     * Builds a local row with the fixed id 7, a timestamp in epoch milliseconds, an origin, and an
     * optional link to a remote id.
     */
    private fun local(origin: String, updatedAt: Long, remoteId: String? = null) =
        KgEntity(7, "rationale", "auth", "old", null, 0, updatedAt, origin, remoteId)

    @Test
    fun pulledTeamKnowledgeIsMergedByKindTimestampAndOwnership() {
        val newer = 1_704_153_600_000L // 2024-01-02
        // With no local row, the pulled entity is inserted.
        val insert = KnowledgeMerge.planMerge(null, pulled(), 5) as MergeAction.Insert
        // The author id is added to the payload JSON under the _author key.
        assertEquals("""{"a":1,"_author":"u1"}""", insert.payload)
        assertEquals("u1", KnowledgeMerge.authorFromPayload(insert.payload))

        // A pulled entity of kind symbol is not merged at all.
        assertEquals(MergeAction.Skip, KnowledgeMerge.planMerge(null, pulled(kind = "symbol"), 5))
        // A local edit even one millisecond newer than the pulled one is kept.
        assertEquals(MergeAction.Skip, KnowledgeMerge.planMerge(local("local", newer + 1), pulled(), 5))
        // An older local row is overwritten and becomes team-owned.
        assertEquals("team", (KnowledgeMerge.planMerge(local("local", newer - 1), pulled(), 5) as MergeAction.Overwrite).origin)
        // Equal timestamps with the same remote id change no content: row 7 is only marked as
        // synced to r1.
        assertEquals(MergeAction.MarkSynced(7, "r1"), KnowledgeMerge.planMerge(local("team", newer, "r1"), pulled(), 5))
        // A tombstone removes only team-owned rows.
        assertEquals(MergeAction.Delete(7), KnowledgeMerge.planMerge(local("team", 0), pulled(deleted = 1), 5))
        assertEquals(MergeAction.Skip, KnowledgeMerge.planMerge(local("local", 0), pulled(deleted = 1), 5))
    }

    @Test
    fun aNewerRevisionOfAPulledTeamRowStaysTeamOwnedWithItsAuthor() {
        // An older team row linked to r1 takes the new content. It keeps team ownership and its
        // author.
        val update = KnowledgeMerge.planMerge(local("team", 1, "r1"), pulled(), 5) as MergeAction.Overwrite
        assertEquals("team", update.origin)
        assertEquals("u1", KnowledgeMerge.authorFromPayload(update.payload))
    }
}
