package com.seldaro.core.feature.person.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Per-user skill. `_id` is the composite `${userId}:${skillCode}`, so there
 * is only ever one PersonSkill per (user, skill) pair.
 */
@Serializable
data class PersonSkill(
    val userId: String = "",
    val skillCode: String = "",
    val label: String = "",
    val proficiency: String = PersonSkillProficiency.UNSPECIFIED,
    val yearsOfExperience: Int = 0,
    val source: String = PersonSkillSource.SELF_DECLARED,
    val lastUsedOn: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass() {
    companion object {
        /**
         * Both segments are checked before joining, so ("u1","java") gives "u1:java". The blank
         * defaults for userId and skillCode would make this throw IllegalArgumentException.
         */
        fun idFor(userId: String, skillCode: String): String =
            "${requirePersonIdSegment("PersonSkill", "userId", userId)}$PERSON_ID_SEPARATOR${requirePersonIdSegment("PersonSkill", "skillCode", skillCode)}"
    }
}
