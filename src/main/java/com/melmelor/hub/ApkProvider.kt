/*
 * Subclasses FileProvider without changes, so the app has its own provider class.
 */
package com.melmelor.hub

import androidx.core.content.FileProvider

class ApkProvider : FileProvider()
