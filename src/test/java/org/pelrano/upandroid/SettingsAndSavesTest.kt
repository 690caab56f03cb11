package org.pelrano.upandroid

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsAndSavesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val card = File(activity.filesDir, "Mcd001.ps2")

    init {
        TestDocumentsProvider.register()
    }

    /** The first widget of the type in the settings row titled so. */
    private inline fun <reified T : View> rowWidget(root: View, title: String): T {
        var row = viewWithText(root, title).parent as ViewGroup
        while (true) {
            descendants(row).firstOrNull { it is T }?.let { return it as T }
            row = row.parent as ViewGroup
        }
    }

    fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    @Test
    fun settingsTabsStoreTheirValuesAndTheJsonMirror() {
        activity.findViewById<View>(R.id.btn_menu_settings)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        rowWidget<Spinner>(dialog, "Internal Resolution").setSelection(2)
        ShadowLooper.idleMainLooper()
        clickText(dialog, "CONTROLS")
        rowWidget<Switch>(dialog, "Sticky Left Stick (Walk/Run)").isChecked = false
        clickText(dialog, "SOUND")
        rowWidget<Switch>(dialog, "Menu Sound Effects").isChecked = false

        val stored = SettingsRepository(activity)
        assertFalse(stored.leftStickSticky)
        assertFalse(stored.menuSoundEnabled)
        val resolution = stored.resolutionIdx
        val mirror = JSONObject(File(activity.filesDir, "godhand_settings_sync.json").readText())
        assertEquals(resolution, mirror.getInt("res_idx_v5"))
        assertFalse(mirror.getBoolean("left_stick_sticky"))

        // The menu sound switch outlives a restart.
        MenuSound.setEnabled(true)
        MenuSound.init(activity)
        assertFalse(MenuSound.isEnabled())
    }

    @Test
    fun memoryCardIsExportedListedAndRestored() {
        val original = ByteArray(4096) { (it % 251).toByte() }
        card.writeBytes(original)
        val (exported, message) = SaveManager.exportSaveToZip(activity)
        assertTrue(message, exported)
        val backup = SaveManager.listLocalBackups(activity).first()
        ZipFile(backup).use { zip -> assertTrue(zip.entries().toList().any { it.name.endsWith("Mcd001.ps2") }) }

        card.writeBytes(ByteArray(10))
        assertTrue(SaveManager.restoreBackup(activity, backup).first)
        assertArrayEquals(original, card.readBytes())
    }

    @Test
    fun zipPickedByTheUserIsImported() {
        val zip = File(activity.cacheDir, "saves.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("SAVES/Mcd001.ps2"))
            it.write(ByteArray(2048) { 5 })
            it.closeEntry()
            it.putNextEntry(ZipEntry("BASLUS-21503/icon.sys"))
            it.write(ByteArray(64) { 7 })
            it.closeEntry()
        }
        assertTrue(SaveManager.importSaveFromZip(activity, TestDocumentsProvider.documentUri(zip)).first)
        assertEquals(2048L, card.length())

        // The import leaves copies under several roots; the next export takes each once.
        val (exported, message) = SaveManager.exportSaveToZip(activity)
        assertTrue(message, exported)
        ZipFile(message).use { backup -> assertEquals(1, backup.entries().toList().count { it.name == "BASLUS-21503/icon.sys" }) }
    }

    @Test
    fun fileThatIsNeitherCardNorZipGivesAnErrorAndLeavesTheCard() {
        card.writeBytes(ByteArray(100) { 1 })
        val notes = File(activity.cacheDir, "notes.txt").apply { writeText("not a save") }
        val (ok, message) = SaveManager.importSaveFromZip(activity, TestDocumentsProvider.documentUri(notes))
        assertFalse(ok)
        assertTrue(message.isNotEmpty())
        assertArrayEquals(ByteArray(100) { 1 }, card.readBytes())
    }
}
