/*
 * Storage quota figures together with the stored files and upload entries.
 */
package com.melmelor.hub

data class ResourceLibrary(
    val quota: Long,
    val used: Long,
    val reserved: Long,
    val available: Long,
    val files: List<ResourceFile>,
    val uploads: List<ResourceFile>
)
