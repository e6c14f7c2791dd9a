/*
 * Directory record; lastIndexed and bookmark may be null, and the generated equals compares
 * bookmark by array identity.
 */
package com.seldaro.ai.db

data class Directories(
    val id: Long,
    val path: String,
    val name: String,
    val lastIndexed: Long?,
    val fileCount: Long,
    val bookmark: ByteArray?
)
