package com.melmelor.hub

internal class ResourceScreenLogout(private val model: ResourceModel) : () -> Unit {
    /**
     * Forwards to model.logout wherever a plain () -> Unit callback is expected.
     */
    override fun invoke() = model.logout()
}
