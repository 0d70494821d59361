/*
 * No-argument callback that triggers the model's refresh when invoked.
 */
package com.melmelor.hub

internal class ResourceListRefresh(private val model: ResourceModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
