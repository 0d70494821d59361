/*
 * Maps a list index to the key computed for the file at that index.
 */
package com.melmelor.hub

class ResourceItemKeyIndex(
    private val key: (ResourceFile) -> Any,
    private val items: List<ResourceFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
