/*
 * Metadata of one stored file, with size, hash, creation time and offset.
 */
package com.melmelor.hub

data class ResourceFile(
    val id: String, val name: String, val size: Long, val sha256: String, val created: Long,
    val offset: Long = 0L,
    val mediaType: String = "application/octet-stream"
)
