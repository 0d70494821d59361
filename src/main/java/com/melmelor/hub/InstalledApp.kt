/*
 * Plain value holding a numeric version code together with its version name.
 */
package com.melmelor.hub

data class InstalledApp(val code: Long, val version: String)
