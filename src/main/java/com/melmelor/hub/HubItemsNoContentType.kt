/*
 * Function object that takes its only possible argument, null, and returns null.
 */
package com.melmelor.hub

private object HubItemsNoContentType : (Nothing?) -> Nothing? {
    override fun invoke(it: Nothing?): Nothing? = null
}
