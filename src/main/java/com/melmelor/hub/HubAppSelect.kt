/*
 * When invoked, this callable object makes its release the current value of the shared selected
 * state.
 */
package com.melmelor.hub

import androidx.compose.runtime.MutableState

internal class HubAppSelect(
    private val app: AppRelease,
    private val selected: MutableState<AppRelease>
) : () -> Unit {
    override fun invoke() {
        selected.value = app
    }
}
