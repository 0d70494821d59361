package com.melmelor.hub

internal class ResourceScreenRefresh(private val model: ResourceModel) : () -> Unit {
    /**
     * Forwards to model.refresh wherever a plain () -> Unit callback is expected.
     */
    override fun invoke() = model.refresh()
}
