/*
 * Turns raw catalog JSON into a list of AppRelease entries and checks every field. The first
 * failed check rejects the whole catalog with an IllegalArgumentException.
 */
package com.melmelor.hub

import org.json.JSONObject

object Catalog {
    fun parse(raw: String): List<AppRelease> {
        val root = JSONObject(raw)
        // Only schemaVersion 1 is accepted, and this is checked before the apps array is read.
        require(root.getInt("schemaVersion") == 1) { "目录版本暂不支持，请更新 MelmeLor" }
        val array = root.getJSONArray("apps")
        // The catalog must hold 1 to 50 apps, so an empty array also fails.
        require(array.length() in 1..50) { "软件目录为空或过大" }
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // A missing or mistyped field makes org.json throw JSONException instead of one of the
            // messages here.
            AppRelease(
                item.getString("id"), item.getString("name"), item.getString("description"),
                item.getString("packageName"), item.getString("versionName"),
                item.getLong("versionCode"), item.getLong("size"),
                item.getString("sha256"), item.getString("signerSha256"),
                item.getString("downloadUrl"), item.getString("notes"), item.getInt("minSdk")
            ).also {
                // A package name needs at least two dot-separated segments, each starting with a
                // letter. Size is capped at 536870912 bytes (512 MiB), and minSdk must be at least
                // 26.
                require(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                    .matches(it.packageName) && it.versionCode > 0 && it.size in 1..512L * 1024L * 1024L &&
                    it.minSdk >= 26 && ReleaseRules.validHash(it.sha256) && ReleaseRules.validHash(it.signerSha256))
                require(ReleaseRules.trustedUrl(it.downloadUrl)) { "安装包地址不受信任" }
            }
        }.also {
            // A repeated packageName rejects the whole list, even when the versions differ.
            require(it.map(AppRelease::packageName).distinct().size == it.size) { "目录含重复软件" }
        }
    }
}
