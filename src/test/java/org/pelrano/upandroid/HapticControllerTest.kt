/*
 * Checks HapticController against Robolectric's shadow vibrator. Tap feedback needs both of the
 * first two config flags, while in-game rumble follows the third. The controller vibrates off the
 * test thread, so each check polls for the motor state instead of reading it once.
 */
package org.pelrano.upandroid

import android.os.VibratorManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HapticControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
    private val haptic = HapticController(context)

    /** The controller vibrates from its own worker thread. */
    private fun vibratesSoon(): Boolean {
        // The poll takes up to 100 checks 5 ms apart, about half a second, and returns as soon as
        // vibration starts.
        for (i in 0 until 100) {
            if (vibrator.isVibrating) return true
            Thread.sleep(5)
        }
        return false
    }

    @Test
    fun touchTapVibratesOnlyWhileMasterAndTouchSettingsAreOn() {
        haptic.updateConfig(true, false, true, 60)
        haptic.triggerTouchTap()
        assertFalse(vibratesSoon())
        haptic.updateConfig(false, true, true, 60)
        haptic.triggerTouchTap()
        assertFalse(vibratesSoon())
        haptic.updateConfig(true, true, true, 60)
        haptic.triggerTouchTap()
        assertTrue(vibratesSoon())
    }

    @Test
    fun gameRumbleRunsWhileInGameVibrationIsOnAndStopsWhenItIsTurnedOff() {
        haptic.updateConfig(true, true, true, 100)
        haptic.updateGameRumble(0xFF01)
        assertTrue(vibratesSoon())
        haptic.updateConfig(true, true, false, 100)
        // This waits up to about half a second for the motor to stop once rumble is switched off,
        // then requires it to be off.
        for (i in 0 until 100) if (vibrator.isVibrating) Thread.sleep(5)
        assertFalse(vibrator.isVibrating)
        haptic.updateGameRumble(0xFF01)
        assertFalse(vibratesSoon())
    }

    @Test
    fun steadyRumbleSentEveryFrameKeepsTheMotorRunning() {
        // Amplitude control is enabled before a new controller is built, because the field
        // instance was created without it.
        vibrator.setHasAmplitudeControl(true)
        val haptic = HapticController(context)
        haptic.updateConfig(true, true, true, 100)
        haptic.updateGameRumble(0xFF01)
        assertTrue(vibratesSoon())
        // Twenty rounds of at least 36 ms each resend the same rumble value; the motor must still
        // be running at the end.
        for (frame in 0 until 20) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            haptic.updateGameRumble(0xFF01)
            Thread.sleep(20)
        }
        assertTrue(vibrator.isVibrating)
    }
}
