/*
 * Pairs a catalog release with a File that holds its package.
 */
package com.melmelor.hub

import java.io.File

data class InstallRequest(val release: AppRelease, val file: File)
