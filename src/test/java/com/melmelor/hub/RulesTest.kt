/*
 * Checks the app's pure rules: Catalog.parse limits and error messages, ReleaseRules.action labels
 * and resourceSize formatting. app builds one valid entry that each case alters through key
 * overrides. catalog wraps entries with a schema version, and rejects asserts that parsing throws
 * and returns the message.
 */
package com.melmelor.hub

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    /**
     * Sixty-four lowercase hex characters, the shape of a SHA-256 digest, used for both hash
     * fields.
     */
    private val hash = "0123456789abcdef".repeat(4)

    /**
     * Map plus keeps the right-hand value, so each pair in change replaces that default key.
     */
    private fun app(vararg change: Pair<String, Any>) = JSONObject(
        mapOf(
            "id" to "epbook", "name" to "电子书", "description" to "读书", "packageName" to "com.example.epbook",
            "versionName" to "1.0", "versionCode" to 3, "size" to 1024, "sha256" to hash, "signerSha256" to hash,
            "downloadUrl" to BuildConfig.WEBSITE_URL + "epbook.apk", "notes" to "新版", "minSdk" to 26,
        ) + change
    )

    private fun catalog(vararg apps: JSONObject, schema: Int = 1) =
        JSONObject().put("schemaVersion", schema).put("apps", JSONArray(apps.toList())).toString()

    /**
     * Distinct package names keep many entries from tripping the duplicate check.
     */
    private fun many(count: Int) = Array(count) { app("packageName" to "com.example.app$it") }

    private fun rejects(raw: String): String? = assertThrows(Exception::class.java) { Catalog.parse(raw) }.message

    @Test fun catalogAcceptsTheLimits() {
        assertEquals(50, Catalog.parse(catalog(*many(50))).size)
        // Exactly 512 MiB and minSdk 26 are accepted, while one byte more or minSdk 25 is rejected
        // further down.
        val edge = Catalog.parse(catalog(app("size" to 512L * 1024 * 1024, "minSdk" to 26, "packageName" to "a.b_2")))
        assertEquals(512L * 1024 * 1024, edge.single().size)
    }

    @Test fun catalogRejectsEachBrokenRule() {
        assertEquals("目录版本暂不支持，请更新 MelmeLor", rejects(catalog(app(), schema = 2)))
        assertEquals("软件目录为空或过大", rejects(catalog()))
        assertEquals("软件目录为空或过大", rejects(catalog(*many(51))))
        assertEquals("安装包地址不受信任", rejects(catalog(app("downloadUrl" to "https://elsewhere.example/melmelor/epbook.apk"))))
        // The two entries differ only in id and are still reported as duplicates.
        assertEquals("目录含重复软件", rejects(catalog(app(), app("id" to "copy"))))
        // These cases assert only that parsing throws, not which message it gives.
        listOf(
            "packageName" to "epbook", "packageName" to "com.1example", "versionCode" to 0, "size" to 0,
            "size" to 512L * 1024 * 1024 + 1, "minSdk" to 25, "sha256" to hash.uppercase(), "signerSha256" to "abc",
            "versionCode" to "three",
        ).forEach { rejects(catalog(app(it))) }
        rejects(catalog(app().apply { remove("notes") }))
    }

    @Test fun releaseActionFollowsTheInstalledVersion() {
        // A null installed version gives 下载, a lower one 更新, and an equal or higher one 打开.
        assertEquals("下载", ReleaseRules.action(null, 3))
        assertEquals("更新", ReleaseRules.action(2, 3))
        assertEquals("打开", ReleaseRules.action(3, 3))
        assertEquals("打开", ReleaseRules.action(4, 3))
    }

    @Test fun resourceSizeUsesDecimalUnits() {
        // 999 bytes is 0.999 KB, rounded to 1.0. 999_999 stays in KB as 1000.0 rather than moving
        // up to MB, and GB shows two decimals, so 2_345_678_901 becomes 2.35.
        assertEquals("1.0 KB", resourceSize(999))
        assertEquals("1000.0 KB", resourceSize(999_999))
        assertEquals("1.0 MB", resourceSize(1_000_000))
        assertEquals("1.5 MB", resourceSize(1_500_000))
        assertEquals("1.00 GB", resourceSize(1_000_000_000))
        assertEquals("2.35 GB", resourceSize(2_345_678_901))
    }
}
