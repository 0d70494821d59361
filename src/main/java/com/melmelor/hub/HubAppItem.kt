/*
 * Draws one lazy-list row. It looks up the release at the given index and passes AppCard a select
 * action that writes that release into the shared selected state.
 */
package com.melmelor.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class HubAppItem(
    private val items: List<AppRelease>,
    private val model: HubModel,
    private val onOpen: (AppRelease) -> Unit,
    private val selected: MutableState<AppRelease>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val release = items[index]
        // Because remember is keyed on the release, the same HubAppSelect instance is reused
        // across recompositions until the release changes.
        val onSelect = remember(release) { HubAppSelect(release, selected) }
        AppCard(release, model, onSelect, onOpen)
    }
}
