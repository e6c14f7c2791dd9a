/*
 * String constants naming where a skill came from; PersonSkill defaults to SELF_DECLARED.
 */
package com.seldaro.core.feature.person.model

object PersonSkillSource {
    const val SELF_DECLARED = "SELF_DECLARED"
    const val EMPLOYER_DECLARED = "EMPLOYER_DECLARED"
    const val VERIFIED = "VERIFIED"
    const val IMPORTED = "IMPORTED"
}
