package com.melmelor.hub

/**
 * Looks up the content type by row index; an index outside items throws.
 */
private class HubItemsContentType(
    private val contentType: Function1<AppRelease, Any>,
    private val items: List<AppRelease>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = contentType(items.get(index))
}
