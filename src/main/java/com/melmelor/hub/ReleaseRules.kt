package com.melmelor.hub

/**
 * The catalog's rules for hashes and download addresses, and the action a release's button offers.
 */
object ReleaseRules {
    private val sha256 = Regex("[0-9a-f]{64}")

    /** A SHA-256 digest as the catalog carries it: 64 lowercase hex digits. */
    fun validHash(value: String): Boolean = sha256.matches(value)

    /** Only addresses under the catalog's own server are fetched. */
    fun trustedUrl(url: String): Boolean = url.startsWith(BuildConfig.WEBSITE_URL)

    /** "打开" when this version or a newer one is installed, "更新" when an older one is, else "下载". */
    fun action(installedCode: Long?, versionCode: Long): String = when {
        installedCode == null -> "下载"
        installedCode >= versionCode -> "打开"
        else -> "更新"
    }
}
