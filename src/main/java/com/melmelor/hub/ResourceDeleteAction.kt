/*
 * Callback bound to one file that marks it as the pending delete by storing it in the shared
 * deleting state.
 */
package com.melmelor.hub

import androidx.compose.runtime.MutableState

internal class ResourceDeleteAction(
    private val file: ResourceFile,
    private val deleting: MutableState<ResourceFile?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = file
    }
}
