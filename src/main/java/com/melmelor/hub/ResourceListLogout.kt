/*
 * Wraps the model's logout in a no-argument callback for the list.
 */
package com.melmelor.hub

internal class ResourceListLogout(private val model: ResourceModel) : () -> Unit {
    override fun invoke() = model.logout()
}
