package com.melmelor.hub

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubTest : AppTest() {
    private fun launch(vararg apps: AppRelease): ActivityScenario<MainActivity> {
        Stub.reset(*apps)
        return start().also { await("已连接", substring = true) }
    }

    private fun install(packageName: String, code: Long) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { this.packageName = packageName; longVersionCode = code; versionName = "$code.0" }
    )

    private fun file(release: AppRelease) = File(app.cacheDir, "apk/${release.key}.apk")

    /** What the device's package parser would report for the downloaded file. */
    private fun parsed(release: AppRelease, signer: String = Stub.SIGNER) = shadowOf(app.packageManager).setPackageArchiveInfo(
        file(release).path,
        PackageInfo().apply {
            packageName = release.packageName
            longVersionCode = release.versionCode
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.toByteArray()))) }
        },
    )

    @Test fun startShowsCatalogStatusAndVersion() {
        launch(Stub.release("epbook", "com.example.epbook", 3), Stub.release("lifebook", "com.example.lifebook", 5))
        click("全部软件  2")
        compose.onNodeWithText("应用epbook").assertExists()
        compose.onNodeWithText("应用lifebook").assertExists()
        compose.onNodeWithText("v0.2.7").assertExists()
    }

    @Test fun refreshIconLoadsTheNewCatalog() {
        val first = Stub.release("epbook", "com.example.epbook", 3)
        launch(first)
        Stub.catalog(first, Stub.release("lifebook", "com.example.lifebook", 5))
        compose.onNodeWithContentDescription("刷新软件目录").performClick()
        await("全部软件  2")
    }

    @Test fun updateTabListsOnlyInstalledOlderAppsWithoutTheHub() {
        install("com.example.old", 1)
        install("com.example.current", 4)
        launch(
            Stub.release("old", "com.example.old", 2), Stub.release("current", "com.example.current", 4),
            Stub.release("fresh", "com.example.fresh", 1), Stub.release("hub", "com.melmelor.hub", 10),
        )
        click("待更新  1")
        assertTrue(shown("应用old"))
        assertFalse(shown("应用current") || shown("应用fresh") || shown("应用hub"))
        click("全部软件  3")
        assertTrue(shown("应用current") && shown("应用fresh"))
        assertFalse(shown("应用hub"))
    }

    @Test fun tappingACardOpensItsDetails() {
        install("com.example.epbook", 2)
        launch(Stub.release("epbook", "com.example.epbook", 3))
        click("应用epbook")
        await("本次更新")
        assertTrue(shown("修复了一些问题") && shown("版本 3.0 · 0.0 MB") && shown("本机版本 2.0"))
    }

    @Test fun downloadIsVerifiedAndReady() {
        val release = Stub.release("epbook", "com.example.epbook", 3, ByteArray(300_000) { it.toByte() })
        parsed(release)
        launch(release)
        click("全部软件  1")
        click("下载")
        await("已校验 · 点击安装后按系统提示确认")
        compose.onNodeWithText("安装").assertExists()
        assertEquals(Stub.sha256(ByteArray(300_000) { it.toByte() }), Stub.sha256(file(release).readBytes()))
    }

    @Test fun installHandsTheVerifiedFileToTheSystemInstaller() {
        val release = Stub.release("epbook", "com.example.epbook", 3)
        parsed(release)
        launch(release)
        click("全部软件  1")
        click("下载")
        await("安装")
        click("安装")
        compose.waitForIdle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(file(release).readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test fun openLaunchesAnInstalledCurrentApp() {
        install("com.example.epbook", 3)
        val main = ComponentName("com.example.epbook", "com.example.epbook.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        launch(Stub.release("epbook", "com.example.epbook", 3))
        click("全部软件  1")
        click("打开")
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test fun installedVersionsAreReadAgainOnReturn() {
        install("com.example.epbook", 2)
        val scenario = launch(Stub.release("epbook", "com.example.epbook", 3))
        assertTrue(shown("本机 2.0 → 3.0") && shown("更新"))
        install("com.example.epbook", 3)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        click("全部软件  1")
        await("打开")
    }

    @Test fun statusDialogOffersHubUpdateAndWebsite() {
        launch(Stub.release("hub", "com.melmelor.hub", 10))
        click("…")
        await("中枢有新版本 10.0")
        compose.onNodeWithText("更新").assertExists()
        click("访问网站")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(BuildConfig.WEBSITE_URL, intent.dataString)
    }

    @Test fun failedCatalogIsANoticeAndTheListStays() {
        launch(Stub.release("epbook", "com.example.epbook", 3))
        File(Stub.root, "melmelor/catalog.json").writeText("""{"schemaVersion":2,"apps":[]}""")
        click("…")
        click("检查更新")
        click("知道了")
        await("未连接 · 目录版本暂不支持", substring = true)
        assertTrue(shown("全部软件  1"))
        File(Stub.root, "melmelor/catalog.json").writeText("not json")
        compose.onNodeWithContentDescription("刷新软件目录").performClick()
        await("未连接 · 软件目录格式有误")
    }

    @Test fun mismatchedHashOrSignerFailsAndRemovesTheFile() {
        val badHash = Stub.release("epbook", "com.example.epbook", 3).copy(sha256 = Stub.sha256("other".toByteArray()))
        val badSigner = Stub.release("lifebook", "com.example.lifebook", 5)
        parsed(badHash)
        parsed(badSigner, signer = "someone else")
        launch(badHash, badSigner)
        click("全部软件  2")
        compose.onAllNodesWithText("下载")[0].performClick()
        await("安装包校验值（SHA-256）与目录不符")
        compose.onAllNodesWithText("下载")[0].performClick()
        await("安装包签名证书与目录不符")
        assertEquals(2, compose.onAllNodesWithText("重试").fetchSemanticsNodes().size)
        assertFalse(file(badHash).exists() || file(badSigner).exists())
    }

    @Test fun cancelledDownloadIsDiscarded() {
        val release = Stub.release("epbook", "com.example.epbook", 3, ByteArray(32_000_000))
        launch(release)
        click("全部软件  1")
        click("下载")
        await("取消")
        click("取消")
        await("下载")
        assertFalse(shown("下载中") || file(release).exists())
    }
}
