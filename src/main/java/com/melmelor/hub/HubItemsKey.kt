package com.melmelor.hub

/**
 * Maps a row index to the caller's key; an index outside items throws.
 */
private class HubItemsKey(
    private val key: Function1<AppRelease, Any>,
    private val items: List<AppRelease>
) : Function1<Int, Any> {
    public override fun invoke(index: Int): Any = key(items.get(index))
}
