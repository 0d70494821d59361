/*
 * Pointer input handler that calls the model's leave on each tap in the area it is attached to.
 * detectTapGestures keeps listening until the input coroutine is cancelled.
 */
package com.melmelor.hub

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ResourceScreenTapHandler(private val model: ResourceModel) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { model.leave() })
    }
}
