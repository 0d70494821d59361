/*
 * Pointer handler that calls onHidden only on a double tap. Single taps, presses and long presses
 * get no callback from this handler.
 */
package com.melmelor.hub

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HubTapHandler(private val onHidden: () -> Unit) : PointerInputEventHandler {
    // The first positional argument is the double-tap callback.
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            { onHidden() }
        )
    }
}
