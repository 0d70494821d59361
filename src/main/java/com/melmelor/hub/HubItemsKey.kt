/*
 * Maps a list index to the key of the release at that position.
 */
package com.melmelor.hub

private class HubItemsKey(
    private val key: (AppRelease) -> Any,
    private val items: List<AppRelease>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
