/*
 * Tests IsoCacheProcessor by importing a disc image or folder through a test documents provider
 * and recording every CacheProgress it reports. The cases cover a full import that leaves a ready
 * cache, input that is not a disc image, an import that fails partway, a disc with another boot
 * entry and a folder copy. Each import runs the suspend call inside runBlocking.
 */
package org.pelrano.upandroid

import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IsoCacheProcessorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val processor = IsoCacheProcessor(context)
    /**
     * One list collects progress across every import in a test, so last() always belongs to the
     * latest import.
     */
    private val progress = mutableListOf<CacheProgress>()
    private lateinit var pickDir: File

    @Before
    fun setUp() {
        // The provider must be registered before any document or tree uri is built.
        TestDocumentsProvider.register()
        pickDir = File(context.cacheDir, "picked").apply { mkdirs() }
    }

    /** Imports the picked file, or the picked folder, collecting the progress. */
    private fun import(source: File, isDirectory: Boolean = false): Boolean = runBlocking {
        // A folder is offered as a tree uri and a file as a document uri, matching the two pickers
        // in MainActivity.
        val uri = if (isDirectory) TestDocumentsProvider.treeUri(source) else TestDocumentsProvider.documentUri(source)
        processor.processAndOptimizeGameSource(uri, isDirectory) { progress.add(it) }
    }

    private fun importImage(files: Map<String, ByteArray>) = import(writeIsoImage(File(pickDir, "disc.iso"), files))

    @Test
    fun discImageIsExtractedVerifiedAndOpenedForTheGame() {
        assertFalse(processor.isCacheReady())
        assertTrue(importImage(upDiscFiles()))
        val last = progress.last()
        assertEquals(100, last.percent)
        assertTrue(last.isComplete)
        // Some progress line must name SLUS_218.64 while the percent is between 10 and 78, and the
        // cached copy must match the source byte for byte.
        assertTrue(progress.any { it.logLine.contains("SLUS_218.64") && it.percent in 10..78 })
        assertArrayEquals(upDiscFiles()["SLUS_218.64"], File(processor.cacheDir, "SLUS_218.64").readBytes())
        assertTrue(processor.isCacheReady())
        assertTrue(processor.openDiscForGame())
    }

    @Test
    fun fileThatIsNoDiscImageGivesAnErrorAndNoCache() {
        val notImage = File(pickDir, "notes.iso").apply { writeText("not a disc") }
        assertFalse(import(notImage))
        assertTrue(progress.last().isError)
        assertFalse(processor.isCacheReady())
        assertFalse(processor.openDiscForGame())
    }

    @Test
    fun reimportThatFailsPartwayLeavesNoReadyCache() {
        val image = writeIsoImage(File(pickDir, "disc.iso"), upDiscFiles())
        assertTrue(import(image))
        // Cutting the last 2048 bytes off a good image makes the second import fail, and the cache
        // built by the first import must no longer count as ready.
        RandomAccessFile(image, "rw").use { it.setLength(image.length() - 2048) }
        assertFalse(import(image))
        assertFalse(processor.isCacheReady())
    }

    @Test
    fun otherDiscIsRefusedByItsBoot2() {
        assertFalse(importImage(upDiscFiles(boot = "SLES_123.45")))
        assertTrue(progress.last().isError)
        assertTrue(progress.last().logLine.contains("BOOT2 is SLES_123.45"))
        assertFalse(processor.isCacheReady())
    }

    @Test
    fun extractedFolderIsCopiedOnce() {
        val folder = File(pickDir, "disc").apply { mkdirs() }
        upDiscFiles().forEach { (name, data) -> File(folder, name).writeBytes(data) }
        File(folder, "MODULES").mkdirs()
        File(folder, "MODULES/PADMAN.IRX").writeText("irx")
        // The progress list is the failure message, so a failing run shows every stage reached.
        assertTrue(progress.toString(), import(folder, isDirectory = true))
        assertEquals("irx", File(processor.cacheDir, "MODULES/PADMAN.IRX").readText())
        // SYSTEM.CNF must be cached exactly once during the folder import.
        assertEquals(1, progress.count { it.stageTitle == "Caching SYSTEM.CNF" })
        assertTrue(processor.isCacheReady())
    }
}
