/*
 * Renders one row of a lazy list as a ResourceCard in its normal state. The card's taps are wired
 * to state holders and activity result launchers that the caller supplies. Delete only records the
 * file in deleting. Download goes through ResourceSaveAction, which either asks for notification
 * permission or starts the save launcher. The busy flag is read from the model on each
 * composition.
 */
package com.melmelor.hub

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ResourceItemContent(
    private val items: List<ResourceFile>,
    private val model: ResourceModel,
    private val context: Context,
    private val permissionKey: MutableState<String?>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val savingKey: MutableState<String?>,
    private val save: ManagedActivityResultLauncher<ResourceFile, Uri?>,
    private val deleting: MutableState<ResourceFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index past the end throws instead of rendering an empty
        // row.
        val file = items[index]
        // New delete and save actions are bound to this file on each call. pending is always
        // false here; the confirm state comes from ResourceItemDeletingContent.
        ResourceCard(
            file = file,
            pending = false,
            busy = model.busy,
            onDelete = ResourceDeleteAction(file, deleting),
            onDownload = ResourceSaveAction(context, file, notificationPermission, save, permissionKey, savingKey),
        )
    }
}
