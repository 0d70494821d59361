/*
 * Adapts the model's cancelDownload into a no-argument callback for UI handlers.
 */
package com.melmelor.hub

internal class ResourceCancelDownloadAction(private val model: ResourceModel) : () -> Unit {
    override fun invoke() = model.cancelDownload()
}
