/*
 * Index-based key lookup that applies key to items at the given position.
 */
package com.melmelor.hub

class ResourceItemKeyIndexCopy(
    private val key: (ResourceFile) -> Any,
    private val items: List<ResourceFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
