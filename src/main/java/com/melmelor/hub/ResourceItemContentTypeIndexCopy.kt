/*
 * Index-based content type lookup: applies contentType to the file at that position in items.
 */
package com.melmelor.hub

class ResourceItemContentTypeIndexCopy(
    private val contentType: (ResourceFile) -> Any?,
    private val items: List<ResourceFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
