/*
 * Fallback key lookup that returns null for every value it is given.
 */
package com.melmelor.hub

object ResourceItemsDefaultKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
