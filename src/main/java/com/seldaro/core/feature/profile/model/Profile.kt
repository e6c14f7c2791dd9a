/*
 * Defines a serializable profile record that keeps known languages as one comma-separated string,
 * with helpers to convert it to and from a list.
 */
package com.seldaro.core.feature.profile.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.preserveBase
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val userId: String = "",
    val name:String = "",
    val designation: String = "",
    val yearOfExperience: String = "",
    val knownLanguages: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {

    /**
     * Splits on commas, trims each entry and drops empty ones, so " en, ,fr" becomes [en, fr]; a
     * blank string yields an empty list.
     */
    fun knownLanguagesAsList(): List<String> =
        if (knownLanguages.isBlank()) emptyList()
        else knownLanguages.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Joins the list without trimming or filtering, then passes the copy to preserveBase together
     * with this instance.
     */
    fun withKnownLanguages(languages: List<String>): Profile =
        copy(knownLanguages = languages.joinToString(",")).preserveBase(this)
}
