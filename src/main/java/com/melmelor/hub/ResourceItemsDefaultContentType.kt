/*
 * Fallback content type lookup that ignores its argument and always returns null.
 */
package com.melmelor.hub

object ResourceItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
