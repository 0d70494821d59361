/*
 * Holds one validated catalog entry describing an installable package build.
 */
package com.melmelor.hub

/**
 * key joins package name, version code and the first 12 hash characters, for example
 * com.a.b-7-0123456789ab.
 */
data class AppRelease(
    val id: String, val name: String, val description: String,
    val packageName: String, val versionName: String, val versionCode: Long,
    val size: Long, val sha256: String, val signerSha256: String,
    val downloadUrl: String, val notes: String, val minSdk: Int
) { val key get() = "$packageName-$versionCode-${sha256.take(12)}" }
