/*
 * Callback bound to one file that, when run, writes that file into the shared deleting state
 * holder.
 */
package com.melmelor.hub

import androidx.compose.runtime.MutableState

internal class ResourceDeleteConfirmAction(
    private val file: ResourceFile,
    private val deleting: MutableState<ResourceFile?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = file
    }
}
