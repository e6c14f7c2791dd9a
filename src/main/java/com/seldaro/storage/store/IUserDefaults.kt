/*
 * Declares a key-value store contract for string and integer entries, with separate accessors for
 * one membership value.
 */
package com.seldaro.storage.store

interface IUserDefaults {
    fun store(key: String, value: String)
    fun store(key: String, value: Int)
    fun retrieve(key: String): String
    fun retrieveInt(key: String): Int
    fun remove(key: String)
    fun clearAll()
    fun storeMembership(value: String)
    fun retrieveMembership(): String
}
