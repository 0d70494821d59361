/*
 * Adapts a content-type function over releases into a lookup by list index.
 */
package com.melmelor.hub

private class HubItemsContentType(
    private val contentType: (AppRelease) -> Any,
    private val items: List<AppRelease>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
