/*
 * Calls the chat's file tools directly on a temporary directory and checks both their returned
 * strings and the files they leave behind. The ToolContext discards every emitted event, so only
 * return values and disk state matter. The tests cover an edit matched through quote
 * normalization, glob and grep with a leading "**" pattern, and saving a second artifact while
 * another stays pinned.
 */
package com.obrivex.android.runtime

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.FsPaths
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.tools.ArtifactRecord
import com.obrivex.android.tools.ArtifactStore
import com.obrivex.android.tools.EditFileTool
import com.obrivex.android.tools.GlobTool
import com.obrivex.android.tools.GrepTool
import com.obrivex.android.tools.SaveToOutputsTool
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat's workspace tools, run directly on a temporary workspace. */
class WorkspaceToolsTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own directory, which tearDown
     * deletes.
     */
    private val dir: File = Files.createTempDirectory("ws").toFile()
    private val root = dir.absolutePath.toPath()
    /**
     * topicId "t1" matches the topic directory the pinning test writes under.
     */
    private val context = object : ToolContext {
        override val parentCallId = "call"
        override val topicId = "t1"
        override suspend fun emit(event: Map<String, JsonValue>) {}
    }

    @After
    fun tearDown() { dir.deleteRecursively() }

    /**
     * Wraps every argument as a JSON string value.
     */
    private fun args(vararg pairs: Pair<String, String>) = pairs.associate { (k, v) -> k to JsonValue.str(v) }

    /**
     * Creates missing parent directories first, so nested paths such as "sub/b.txt" work.
     */
    private fun file(rel: String, text: String) = File(dir, rel).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun editMatchedOnlyAfterQuoteNormalizationKeepsTheRestOfTheFile() {
        // The file uses curly quotes while old_text uses straight ones. The expected result shows
        // the matched line replaced, and note(“x”) keeping its curly quotes untouched.
        val f = file("a.kt", "fun a() {\n    say(“hi”)\n    note(“x”)\n}\n")
        val result = runBlocking {
            EditFileTool(FsPaths(root)).execute(args("path" to "a.kt", "old_text" to "    say(\"hi\")", "new_text" to "    say(\"bye\")"), context)
        }
        assertTrue(result, result.startsWith("已编辑"))
        assertEquals("fun a() {\n    say(\"bye\")\n    note(“x”)\n}\n", f.readText())
    }

    @Test
    fun globWithLeadingDoubleStarListsTopLevelFiles() {
        file("a.txt", "x")
        file("sub/b.txt", "x")
        val listed = runBlocking { GlobTool(FsPaths(root)).execute(args("pattern" to "**/*.txt"), context) }
        assertEquals("a.txt\nsub/b.txt", listed)
    }

    @Test
    fun grepWithLeadingDoubleStarGlobSearchesTheFiles() {
        file("a.txt", "needle")
        val hits = runBlocking { GrepTool(FsPaths(root)).execute(args("pattern" to "needle", "glob" to "**/*.txt"), context) }
        // Hits are formatted as path:line: text, so "a.txt:1: needle" is the first line's match.
        assertTrue(hits, hits.startsWith("a.txt:1: needle"))
    }

    @Test
    fun savingANewWorkWithAnotherSlugKeepsThePinnedArtifact() {
        val layout = WorkspaceLayout(root)
        val store = ArtifactStore(layout)
        // Records an artifact with slug "game" under topic t1's outputs.
        store.record(ArtifactRecord("art_pinned", "t1", "game", "index.html", "topics/t1/outputs/game/index.html"))
        // The pin is a file holding the artifact's id.
        file("topics/t1/pinned_artifact.txt", "art_pinned")
        runBlocking {
            // Saving under the different slug "notes" must leave the pin on "game" and append
            // "notes" after it.
            SaveToOutputsTool(layout, store).execute(args("name" to "notes.md", "content" to "# Notes", "slug" to "notes"), context)
        }
        assertEquals("game", store.pinned("t1")?.slug)
        assertEquals(listOf("game", "notes"), store.list("t1").map { it.slug })
    }
}
