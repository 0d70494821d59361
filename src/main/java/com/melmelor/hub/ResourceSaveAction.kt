/*
 * Handles a file's download tap by choosing between a notification permission request and the save
 * launcher. Before either launch, it stores the file id in the matching state holder, so the id is
 * already set when that launcher's asynchronous result arrives.
 */
package com.melmelor.hub

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ResourceSaveAction(
    private val context: Context,
    private val file: ResourceFile,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val save: ManagedActivityResultLauncher<ResourceFile, Uri?>,
    private val permissionKey: MutableState<String?>,
    private val savingKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // On Android 13+ the notification permission is requested before saving
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // In this branch only the permission request is launched, and save.launch is not
            // called.
            permissionKey.value = file.id
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Reached below API 33, for example on API 32, where && short-circuits and no
            // permission check runs. Also reached when the permission is already granted.
            savingKey.value = file.id
            save.launch(file)
        }
    }
}
