/*
 * Renders a row whose file is waiting for delete confirmation. The card is drawn as pending, and
 * download does nothing because it uses the no-op action. Delete writes the file into the shared
 * deleting state, and model.busy is passed through unchanged.
 */
package com.melmelor.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ResourceItemDeletingContent(
    private val items: List<ResourceFile>,
    private val model: ResourceModel,
    private val deleting: MutableState<ResourceFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        ResourceCard(
            file = file,
            pending = true,
            busy = model.busy,
            onDelete = ResourceDeleteConfirmAction(file, deleting),
            onDownload = ResourceNoOpAction,
        )
    }
}
