/*
 * Drives the app's resource-library screens under Robolectric against Stub's local HTTP server,
 * covering entering and leaving the mode, sign-in, listing, refresh, delete, saving to a document
 * and logout with its offline queue. Most tests begin with launch, which resets Stub, turns on the
 * "resource_mode" preference and can store a token before start. Saving is split in two. save
 * answers the document picker with a URI whose writes land in a buffer, and run then executes the
 * download service the app asked for. Tests then check the buffer, removed or the
 * "resource-download" preferences.
 */
package com.melmelor.hub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ResourceTest : AppTest() {
    /**
     * A getter, so each use builds a store on the current app, which Robolectric replaces for
     * every test.
     */
    private val sessions get() = ResourceSessionStore(app)
    /**
     * StubServer lists this folder as finished files, so writing or deleting here changes what the
     * library reports.
     */
    private val files = File(Stub.root, "library/files")
    /**
     * The URI handed back from the picker; save captures its writes and removed looks for it among
     * deletions.
     */
    private val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.txt")

    /** Opens the app in resource mode, logged in unless told otherwise. */
    private fun launch(loggedIn: Boolean = true): ActivityScenario<MainActivity> {
        // Resetting first gives every test the sample library and an empty catalog.
        Stub.reset()
        // commit writes synchronously, so the flag is stored before start launches the activity.
        app.getSharedPreferences("hub-navigation", Context.MODE_PRIVATE).edit().putBoolean("resource_mode", true).commit()
        // A live token from the server lets the app open straight into the library instead of the
        // sign-in form.
        if (loggedIn) sessions.save(Stub.login())
        // The awaited text is the storage heading when signed in, otherwise the sign-in form's
        // "保持登录".
        return start().also { await(if (loggedIn) "存储空间" else "保持登录") }
    }

    private fun login(password: String) {
        compose.onNodeWithText("邮箱").performTextInput(Stub.EMAIL)
        compose.onNodeWithText("密码").performTextInput(password)
        // Adding hasClickAction picks the button out of any other node carrying the same text.
        compose.onNode(hasText("登录资源库") and hasClickAction()).performClick()
    }

    /** Saves 旅行笔记.txt into a picked document; the service runs once run is called. */
    private fun save(scenario: ActivityScenario<MainActivity>): ByteArrayOutputStream {
        val output = ByteArrayOutputStream()
        // Without this, writes to the document URI would have nowhere to go and the content could
        // not be compared.
        shadowOf(app.contentResolver).registerOutputStream(document, output)
        click("保存到本地")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            assertEquals("旅行笔记.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            // Returning RESULT_OK with the URI as data makes the app proceed as if the user chose
            // that document.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        // Lets the app handle the result and request the download service before run looks for
        // that intent.
        compose.waitForIdle()
        return output
    }

    private fun run() {
        // Robolectric does not run started services by itself; this builds the service from the
        // last intent the app started and delivers one onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ResourceDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun removed() = document in shadowOf(app.contentResolver).deletedUris

    @Test fun doubleTapEntersTitleTapOrBackLeavesAndTheModeSurvivesARestart() {
        Stub.reset()
        start().use {
            click("MelmeLor")
            // After a single tap and one second of clock time, the sign-in form must still be
            // absent; only a double tap enters.
            compose.mainClock.advanceTimeBy(1_000)
            assertFalse(shown("保持登录"))
            compose.onNodeWithText("MelmeLor").performTouchInput { doubleClick() }
            await("保持登录")
        }
        // A second start without reset shows that the mode flag persisted, and then a tap or a
        // back press returns to the app centre.
        start()
        await("保持登录")
        click("MelmeLor")
        await("应用中心")
        compose.onNodeWithText("MelmeLor").performTouchInput { doubleClick() }
        await("保持登录")
        scenarios.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("应用中心")
    }

    @Test fun loginKeepsTheSessionForTheNextStart() {
        launch(loggedIn = false)
        // The button stays disabled while the fields are empty.
        compose.onNode(hasText("登录资源库") and hasClickAction()).assertIsNotEnabled()
        login(Stub.PASSWORD)
        await("存储空间")
        // Closing and starting again must land in the library, which proves the token from login
        // was saved.
        close()
        start()
        await("存储空间")
    }

    @Test fun libraryShowsStorageFilesAndUploads() {
        launch()
        // The 10.00 GB quota is the 10_000_000_000 bytes StubServer was built with, and the upload
        // reserve is the size prefix of the sample's unfinished upload.
        assertTrue(shown("0.0 KB / 10.00 GB") && shown("可用 10.00 GB · 上传预留 2.0 MB"))
        assertTrue(shown("已上传资源 · 1") && shown("旅行笔记.txt") && shown("0.0 KB", substring = true))
        assertTrue(shown("未完成上传 · 1") && shown("会议录像.mp4") && shown("2.0 MB · 已上传 1.0 KB"))
    }

    @Test fun refreshShowsNewFiles() {
        launch()
        // Written behind the app's back, so only the refresh button can make it appear.
        File(files, "新文件.txt").writeText("new")
        compose.onNodeWithContentDescription("刷新").performClick()
        await("新文件.txt")
    }

    @Test fun deleteAfterConfirmRemovesTheFile() {
        launch()
        click("删除")
        await("删除资源？")
        // Limiting the match to nodes under a dialog clicks the confirm button rather than the
        // list row's 删除 again.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        await("已删除，空间已释放")
        assertTrue(shown("暂无可下载的资源"))
        assertFalse(File(files, "旅行笔记.txt").exists())
    }

    @Test fun saveDownloadsIntoThePickedDocument() {
        val output = save(launch())
        run()
        await("已保存到手机：旅行笔记.txt")
        assertEquals(File(files, "旅行笔记.txt").readText(), output.toString(Charsets.UTF_8))
        // A finished download keeps the document and leaves no "partial" entry in the download
        // preferences.
        assertFalse(removed())
        assertFalse(app.getSharedPreferences("resource-download", Context.MODE_PRIVATE).contains("partial"))
    }

    @Test fun logoutRevokesTheToken() {
        launch()
        val token = sessions.load()
        compose.onNodeWithContentDescription("退出登录").performClick()
        await("应用中心")
        // Revocation runs after the screen changes, so the test waits for the pending set to drain
        // before checking that the old token now gets 401.
        compose.waitUntil(10_000) { sessions.pending().isEmpty() }
        assertEquals(401, Stub.request("/resource-library/api/library", "GET", token = token).first)
        assertEquals("", sessions.load())
    }

    @Test fun wrongPasswordShowsTheServerDetail() {
        launch(loggedIn = false)
        login("wrong")
        await("邮箱或密码不正确")
        assertEquals("", sessions.load())
    }

    @Test fun rejectedTokenOnRefreshLogsOut() {
        launch()
        // Revoking the token directly on the server makes the app's next refresh fail with 401,
        // which must sign it out.
        Stub.request("/v1/auth/logout", "POST", token = sessions.load())
        compose.onNodeWithContentDescription("刷新").performClick()
        await("保持登录")
        assertEquals("", sessions.load())
    }

    @Test fun logoutOfflineStaysQueuedUntilTheNetworkIsBack() {
        launch()
        val token = sessions.load()
        // The port is kept so the replacement server can listen at the address the app was pointed
        // to.
        val port = Stub.server.address.substringAfterLast(':').toInt()
        Stub.server.stop()
        compose.onNodeWithContentDescription("退出登录").performClick()
        await("应用中心")
        // With the server down, the revocation stays queued under the old token.
        compose.waitUntil(10_000) { sessions.pending() == setOf(token) }
        // Reusing Stub.root keeps the sessions folder, so the queued token is still live when the
        // new server starts.
        Stub.server = StubServer(Stub.root, Stub.EMAIL, Stub.PASSWORD, 10_000_000_000L, port)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on every registered callback plays the return of the network, after
        // which the queue must empty.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        compose.waitUntil(10_000) { sessions.pending().isEmpty() }
        assertEquals(401, Stub.request("/resource-library/api/library", "GET", token = token).first)
    }

    @Test fun stoppedDownloadRemovesTheDocument() {
        val scenario = launch()
        save(scenario)
        await("正在保存：旅行笔记.txt")
        // Stop is requested before run executes the service, and the partly written document must
        // still be deleted.
        click("停止下载")
        run()
        await("已停止下载，未完成的文件已删除")
        assertTrue(removed())
    }

    @Test fun mismatchedDownloadRemovesTheDocument() {
        val scenario = launch()
        // The file changes after launch listed its size and hash, so the bytes served no longer
        // match and verification fails.
        File(files, "旅行笔记.txt").writeText("第一天：出发，\n")
        save(scenario)
        run()
        await("文件校验失败，已删除")
        assertTrue(removed())
    }
}
