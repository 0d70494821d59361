package com.melmelor.hub

/**
 * Gives every row a null content type, so all rows share one type.
 */
private object HubItemsNoContentType : Function1<Nothing?, Nothing?> {
    public override fun invoke(it: Nothing?): Nothing? = null
}
