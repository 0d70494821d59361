/*
 * Snapshot of one download's file, destination URI, phase and progress.
 */
package com.melmelor.hub

import android.net.Uri

data class ResourceDownloadState(
    val file: ResourceFile,
    val uri: Uri,
    val phase: String = "downloading",
    val progress: Float = 0f,
    val message: String = "",
    val invalidSession: Boolean = false
) {
    /**
     * Every phase except the default "downloading" is inactive.
     */
    val active: Boolean get() = phase == "downloading"
}
