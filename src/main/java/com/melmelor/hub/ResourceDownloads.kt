/*
 * Keeps the one current download in Compose state, so composables reading state recompose when it
 * changes, and handles cancelling and cleaning up the destination document. Cancel sets the flag
 * and runs the callback only while the download is active.
 */
package com.melmelor.hub

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.mutableStateOf

object ResourceDownloads {
    private val stateHolder = mutableStateOf<ResourceDownloadState?>(null)
    var state: ResourceDownloadState?
        get() = stateHolder.value
        set(value) { stateHolder.value = value }

    val active: Boolean get() = state?.active == true

    var cancelAction: (() -> Unit)? = null
    var cancelRequested: Boolean = false
    var messageConsumed: Boolean = false

    fun cancel() {
        if (active) {
            cancelRequested = true
            cancelAction?.invoke()
        }
    }

    /**
     * Falls back to a plain resolver delete only when the documents provider call throws; the
     * persisted permission is released either way.
     */
    fun discard(context: Context, uri: Uri) {
        val deleted = runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }.isSuccess
        if (!deleted) {
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
        release(context, uri)
    }

    fun release(context: Context, uri: Uri) {
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
    }
}
