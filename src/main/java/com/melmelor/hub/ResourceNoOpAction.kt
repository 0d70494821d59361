/*
 * Callback that does nothing; the deleting card uses it to disable download.
 */
package com.melmelor.hub

internal object ResourceNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
