package com.melmelor.hub

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The app's start, as README gives it (`mvn -B test -Dtest=AppStart`): the stand-in on
 * 127.0.0.1:8480 with a copy of stubs/sample, then MainActivity under Robolectric pointed at it;
 * prints the text of its first screen. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {
    @Test fun firstScreen() {
        val root = Files.createTempDirectory("sample").toFile().also { File("stubs/sample").copyRecursively(it) }
        val server = StubServer(root, "ada@example.com", "secret", 10_000_000_000L, 8480)
        System.setProperty("melmelor.server", server.address)
        start()
        await("已连接", substring = true)
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println(compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).joinToString("\n"))
    }
}
