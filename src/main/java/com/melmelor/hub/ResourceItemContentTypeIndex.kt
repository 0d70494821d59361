/*
 * Turns a per-file content type lookup into an index-based one over items.
 */
package com.melmelor.hub

class ResourceItemContentTypeIndex(
    private val contentType: (ResourceFile) -> Any?,
    private val items: List<ResourceFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
