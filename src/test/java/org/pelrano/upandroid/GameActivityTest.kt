/*
 * Robolectric tests of the game screen on a 640 by 360 dp landscape configuration, touching the
 * pad overlay at the normalized default positions of its controls. The pad state the engine holds
 * is read back from a quick-save file, whose first line carries one leading field, then the mask
 * and the four axes. A single-pointer event sequence drives each test, so every ACTION_UP releases
 * all tracked pointers.
 */
package org.pelrano.upandroid

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pelrano.upandroid.ui.TouchControllerOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class GameActivityTest {
    private lateinit var activity: GameActivity
    private lateinit var overlay: TouchControllerOverlay

    @Before
    fun setUp() {
        // The game loop re-posts itself every frame: frames come at a display's pace, not at once.
        ShadowChoreographer.setPaused(true)
        // Frames are spaced 16 ms apart, so each idle of 16 ms below advances about one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Running one frame's worth of main-looper work lets the views be laid out before their
        // size is used to place touches.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // The overlay is found by its place in the layout: the second child of the content's first
        // child.
        overlay = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
            .getChildAt(1) as TouchControllerOverlay
    }

    private fun touch(action: Int, x: Float, y: Float) {
        // Pointer id 0 is used each time and positions are scaled to the overlay size, so (0.88,
        // 0.68) lands on the centre of CROSS.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * overlay.width, y * overlay.height, 0))
    }

    /** The pad state the engine holds, as the stand-in writes it into a quick save. */
    private fun savedPad(): List<Float> {
        // This also writes the active slot's file, which a later quick load reads back.
        activity.performQuickSave()
        val state = File(activity.getSaveStatesDir(), "state_slot_${SettingsRepository(activity).activeSaveStateSlot}.ghstate")
        return state.readLines().first().split(" ").drop(1).map { it.toFloat() }
    }

    @Test
    fun quickSaveThenQuickLoadRestoresThePad() {
        touch(MotionEvent.ACTION_DOWN, 0.88f, 0.68f)
        assertEquals(16384f, savedPad()[0])
        touch(MotionEvent.ACTION_UP, 0.88f, 0.68f)
        // The pad is neutral after the lift, so seeing 16384 again proves the load restored the
        // saved press into the engine.
        activity.performQuickLoad()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Quick Loaded"))
        assertEquals(16384f, savedPad()[0])
    }

    @Test
    fun loadOfAnEmptySlotFails() {
        // Slot 3 is never written in this test, so loading it must report it empty.
        activity.performQuickLoad(3)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Slot 3 is empty"))
    }

    @Test
    fun crossAndStickTouchesReachThePadAndReleaseClearsThem() {
        touch(MotionEvent.ACTION_DOWN, 0.88f, 0.68f)
        assertEquals(16384f, savedPad()[0])
        touch(MotionEvent.ACTION_UP, 0.88f, 0.68f)
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f), savedPad())

        // If the overlay spans the 640 dp width, moving 0.12 of it is 76.8 dp, which against a 60
        // dp radius is 1.28 and clamps to full tilt 1. At that tilt the L3 bit is no longer held,
        // so the mask reads 0.
        touch(MotionEvent.ACTION_DOWN, 0.28f, 0.78f)
        touch(MotionEvent.ACTION_MOVE, 0.40f, 0.78f)
        val pad = savedPad()
        assertEquals(0f, pad[0])
        assertEquals(1f, pad[1])
        // The sticky left stick stays at full tilt; released short of it, it centers.
        touch(MotionEvent.ACTION_MOVE, 0.30f, 0.78f)
        touch(MotionEvent.ACTION_UP, 0.30f, 0.78f)
        assertEquals(0f, savedPad()[1])
    }

    @Test
    fun exitButtonOpensTheQuitDialogThatLeavesTheGame() {
        // This is MENU's default position, and the quit dialog it opens appears only after the
        // looper idles.
        touch(MotionEvent.ACTION_DOWN, 0.36f, 0.07f)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val quit = ArrayList<View>()
        dialog.window!!.decorView.findViewsWithText(quit, "QUIT TO MENU", View.FIND_VIEWS_WITH_TEXT)
        quit.first { it is TextView && it.text == "QUIT TO MENU" }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editModeDragIsSavedToTheLayout() {
        // In edit mode the down grabs CROSS without pressing it, and the move puts its centre
        // under the finger. The saved layout is then read back through a fresh repository,
        // allowing 0.01 for pixel rounding.
        overlay.startEditMode()
        touch(MotionEvent.ACTION_DOWN, 0.88f, 0.68f)
        touch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f)
        touch(MotionEvent.ACTION_UP, 0.5f, 0.5f)
        overlay.exitEditMode(save = true)
        val cross = SettingsRepository(activity).getCustomButtonLayout()["CROSS"]!!
        assertEquals(0.5f, cross.normX, 0.01f)
        assertEquals(0.5f, cross.normY, 0.01f)
    }

    @Test
    fun hiddenControlsSendNothing() {
        // With the pad hidden the overlay declines the touch, so no bit is ever set.
        overlay.setShowTouchControls(false)
        touch(MotionEvent.ACTION_DOWN, 0.88f, 0.68f)
        assertEquals(0f, savedPad()[0])
    }
}
