/*
 * Plain string constants for skill proficiency; PersonSkill's String field defaults to UNSPECIFIED
 * but accepts any string.
 */
package com.seldaro.core.feature.person.model

object PersonSkillProficiency {
    const val UNSPECIFIED = "UNSPECIFIED"
    const val BEGINNER = "BEGINNER"
    const val INTERMEDIATE = "INTERMEDIATE"
    const val ADVANCED = "ADVANCED"
    const val EXPERT = "EXPERT"
}
