/*
 * Robolectric tests that drive the launcher menu through its buttons, dialogs and pickers. Picker
 * results are injected with receiveResult, using uris from the test documents provider. The
 * top-level helpers find a view by its exact text and click it, and they are usable from other
 * tests in the package.
 */
package org.pelrano.upandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pelrano.upandroid.ui.ControlsDialog
import org.pelrano.upandroid.ui.LogConsoleView
import org.pelrano.upandroid.ui.SettingsDialog
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The text view under root that shows exactly the text. */
fun viewWithText(root: View, text: String): View {
    // findViewsWithText matches case-insensitive substrings, so the exact comparison below keeps
    // only a view whose whole text is equal; none found throws.
    val found = ArrayList<View>()
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.first { it is TextView && it.text.toString() == text }
}

/** Finds the view that shows the text and clicks it, or the nearest clickable view around it. */
fun clickText(root: View, text: String) {
    var view: View = viewWithText(root, text)
    // The walk climbs parents until it reaches a clickable one, and it fails with a cast error if
    // it runs past the view tree.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    // Idling runs any dismissal or update the click posted.
    ShadowLooper.idleMainLooper()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var pickDir: File

    @Before
    fun setUp() {
        TestDocumentsProvider.register()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickDir = File(activity.cacheDir, "picked").apply { mkdirs() }
    }

    private fun view(id: Int): View = activity.findViewById(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** Play, then the disc image item of the chooser, then the picker returns the file. */
    private fun playWithPickedImage(image: File) {
        // With no cache, Play shows the chooser; item 0 starts the document picker for a result.
        view(R.id.btn_menu_play).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(chooser).clickOnItem(0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // This drains the same launch from the plain started-activity queue, so later checks see
        // only the GameActivity start or nothing.
        shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(TestDocumentsProvider.documentUri(image)))
        // The build runs off the test thread, so this idles and waits, up to about 5 seconds,
        // until Play is re-enabled at the end of buildCache.
        for (i in 0 until 500) {
            ShadowLooper.idleMainLooper()
            if (view(R.id.btn_menu_play).isEnabled) break
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun menuShowsItsViewsAndQuitFinishes() {
        assertEquals(activity.getString(R.string.app_name), text(R.id.god_hand_title_text))
        assertEquals("PLAY", text(R.id.btn_menu_play))
        assertTrue(text(R.id.tv_bottom_badge).contains("not found"))
        view(R.id.btn_menu_quit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun telegramOpensTheProjectLink() {
        view(R.id.btn_menu_telegram).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(MainActivity.TELEGRAM_URL), intent.data)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun settingsOpensTheSettingsDialogAndLongPressTheControlsReference() {
        view(R.id.btn_menu_settings).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SettingsDialog)
        ShadowDialog.getLatestDialog().dismiss()

        view(R.id.btn_menu_settings).performLongClick()
        val controls = ShadowDialog.getLatestDialog()
        assertTrue(controls is ControlsDialog && controls.isShowing)
        // The card is the parent of its heading text and must be 90% of the screen width at
        // xxhdpi.
        val card = viewWithText(controls.window!!.decorView, "У П Р А В Л Е Н И Е").parent as View
        val screenWidth = activity.resources.displayMetrics.widthPixels
        assertEquals((screenWidth * 0.9f).toInt(), card.layoutParams.width)
        // Clicking that label closes the dialog but must leave the menu running.
        clickText(controls.window!!.decorView, "НАЗАД")
        assertFalse(controls.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun firstPlayBuildsTheCacheShowingItsProgressThenStartsTheGame() {
        playWithPickedImage(writeIsoImage(File(pickDir, "disc.iso"), upDiscFiles()))
        assertTrue(text(R.id.tv_bottom_badge).contains("100%"))
        val console = (view(R.id.main_background_image).parent as android.view.ViewGroup)
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.first { it is LogConsoleView } }
        assertEquals(View.VISIBLE, console.visibility)
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun playWithTheCacheReadyStartsTheGameAtOnce() {
        val image = writeIsoImage(File(pickDir, "disc.iso"), upDiscFiles())
        // The cache is built beforehand by a separate processor, so the activity's processor must
        // find it in storage, and Play starts the game with no chooser.
        assertTrue(runBlocking {
            IsoCacheProcessor(activity).processAndOptimizeGameSource(TestDocumentsProvider.documentUri(image), false) {}
        })
        view(R.id.btn_menu_play).performClick()
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun fileThatIsNoDiscImageShowsTheErrorAndNoGameStarts() {
        playWithPickedImage(File(pickDir, "notes.iso").apply { writeText("not a disc") })
        // A failed build leaves the error's log line in the badge, and that line starts with
        // [ERROR].
        assertTrue(text(R.id.tv_bottom_badge).startsWith("[ERROR]"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun saveImportedFromTheMenuSettingsBecomesTheMemoryCard() {
        view(R.id.btn_menu_settings).performClick()
        val settings = ShadowDialog.getLatestDialog().window!!.decorView
        clickText(settings, "SAVES")
        clickText(settings, "📂 IMPORT SAVE")
        // The card file is written after the picker starts but before the result arrives. Its 1024
        // bytes must land as Mcd001.ps2 in filesDir.
        val card = File(pickDir, "card.ps2").apply { writeBytes(ByteArray(1024) { 7 }) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(TestDocumentsProvider.documentUri(card)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Successfully imported"))
        assertEquals(1024L, File(activity.filesDir, "Mcd001.ps2").length())
    }
}
