package com.melmelor.hub

import android.app.Application
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule

/** Drives MainActivity's screens, as a user would, against the stand-in server. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()

    protected val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    protected fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After fun close() = scenarios.forEach { it.close() }

    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun await(text: String, substring: Boolean = false) = try {
        compose.waitUntil(10_000) { shown(text, substring) }
    } catch (error: Throwable) {
        println(compose.onAllNodes(isRoot()).onFirst().printToString())
        throw error
    }

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()
}
