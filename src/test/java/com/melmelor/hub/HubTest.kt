package com.melmelor.hub

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { shown(text) }

    private fun launch(vararg apps: AppRelease): ActivityScenario<MainActivity> {
        Stub.reset(*apps)
        return ActivityScenario.launch(MainActivity::class.java).also { await("已连接") }
    }

    @Test fun startShowsCatalogStatusAndVersion() {
        launch(Stub.release("epbook", "com.example.epbook", 3), Stub.release("lifebook", "com.example.lifebook", 5))
        compose.onNodeWithText("全部软件  2").performClick()
        compose.onNodeWithText("应用epbook").assertExists()
        compose.onNodeWithText("应用lifebook").assertExists()
        compose.onNodeWithText("v0.2.7").assertExists()
    }
}
