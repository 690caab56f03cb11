/*
 * Drives the device vibrator for two sources: short touch taps and continuous game rumble from
 * packed motor values. Public methods run on the caller's thread, check the volatile settings, and
 * post messages to a background HandlerThread. Its HapticHandler then issues or cancels vibrations
 * in queue order. While game rumble runs, the handler keeps re-arming a delayed keepalive that
 * renews a one-shot pulse, and records gameRumbleActiveUntilMs so touch taps are skipped until
 * then. Without a vibrator no worker exists and every trigger returns early.
 */
package org.pelrano.upandroid

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

class HapticController(context: Context) {
    /**
     * On Android 12 and later, the default vibrator from VibratorManager is used, falling back to
     * the plain Vibrator service. Any exception leaves this null, which makes isSupported false.
     */
    private val vibrator: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(VibratorManager::class.java)
            manager?.defaultVibrator ?: context.getSystemService(Vibrator::class.java)
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    } catch (_: Throwable) {
        null
    }

    private val isSupported: Boolean = try {
        vibrator?.hasVibrator() == true
    } catch (_: Throwable) {
        false
    }

    private val hasAmplitudeControl: Boolean = try {
        isSupported && vibrator?.hasAmplitudeControl() == true
    } catch (_: Throwable) {
        false
    }

    private val vibrationAttributes: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        VibrationAttributes.Builder()
            .setUsage(VibrationAttributes.USAGE_MEDIA)
            .build()
    } else {
        null
    }

    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    @Volatile private var masterEnabled: Boolean = true
    @Volatile private var touchEnabled: Boolean = true
    @Volatile private var inGameEnabled: Boolean = true
    @Volatile private var strengthPct: Int = 60
    /**
     * An uptime deadline that the worker sets when a game pulse starts. Both tap paths skip taps
     * until it passes, and zero means no rumble is pending.
     */
    @Volatile private var gameRumbleActiveUntilMs: Long = 0L

    /**
     * Read and written only in triggerTouchTap, so a tap within 18 ms of the last accepted one
     * never reaches the worker.
     */
    private var lastTouchTapUiMs: Long = 0L

    /**
     * Set once by release and checked by both the public methods and the handler, so
     * already-queued messages are ignored afterward.
     */
    private val released = AtomicBoolean(false)

    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    init {
        if (isSupported) {
            workerThread = HandlerThread("GodHandHaptics", Process.THREAD_PRIORITY_BACKGROUND).also {
                it.start()
                workerHandler = HapticHandler(it.looper)
            }
        }
    }

    fun isSupported(): Boolean = isSupported

    fun updateConfig(
        master: Boolean,
        touch: Boolean,
        inGame: Boolean,
        strengthPercent: Int
    ) {
        // Captured before the fields change, so rumble is cancelled only when in-game haptics were
        // on and are now off. Strength is clamped, so 150 becomes 100 and 0 becomes 10.
        val prevInGameActive = masterEnabled && inGameEnabled
        masterEnabled = master
        touchEnabled = touch
        inGameEnabled = inGame
        strengthPct = strengthPercent.coerceIn(10, 100)
        if (!master || !inGame) {
            if (prevInGameActive) cancelGameRumble()
        }
    }

    fun triggerTouchTap() {
        if (!isSupported || !masterEnabled || !touchEnabled) return
        if (released.get()) return

        val now = SystemClock.uptimeMillis()
        if (now - lastTouchTapUiMs < TOUCH_COOLDOWN_MS) return
        if (now < gameRumbleActiveUntilMs) return
        lastTouchTapUiMs = now

        workerHandler?.sendEmptyMessage(MSG_TOUCH_TAP)
    }

    fun updateGameRumble(packedMotors: Int) {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        if (!masterEnabled || !inGameEnabled || packedMotors == 0) {
            // Drop pending rumble updates before issuing the cancel
            h.removeMessages(MSG_GAME_RUMBLE)
            h.sendEmptyMessage(MSG_CANCEL_GAME)
            return
        }
        // Drop older pending updates so only the newest motor state is applied
        h.removeMessages(MSG_GAME_RUMBLE)
        h.obtainMessage(MSG_GAME_RUMBLE, packedMotors, 0).sendToTarget()
    }

    fun cancelGameRumble() {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        h.removeMessages(MSG_GAME_RUMBLE)
        // Removing the keepalive stops the worker from renewing the pulse after the cancel runs.
        h.removeMessages(MSG_KEEPALIVE)
        gameRumbleActiveUntilMs = 0L
        h.sendEmptyMessage(MSG_CANCEL_GAME)
    }

    fun cancelAll() {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        // Clears every queued message, touch taps included. The forced cancel then calls
        // vibrator.cancel even if no game rumble was active.
        h.removeCallbacksAndMessages(null)
        gameRumbleActiveUntilMs = 0L
        h.sendEmptyMessage(MSG_CANCEL_ALL)
    }

    fun release() {
        // compareAndSet limits teardown to the first call. Messages the looper still delivers
        // return early because released is already set.
        if (!released.compareAndSet(false, true)) return
        val h = workerHandler
        workerHandler = null
        gameRumbleActiveUntilMs = 0L
        h?.removeCallbacksAndMessages(null)
        try {
            if (isSupported) vibrator?.cancel()
        } catch (_: Throwable) {
        }
        try {
            workerThread?.quitSafely()
        } catch (_: Throwable) {
        }
        workerThread = null
    }

    /**
     * On API 33 and later, the effect carries media-usage vibration attributes; otherwise it uses
     * game-usage audio attributes. Vibrator exceptions are swallowed so they never reach the
     * caller.
     */
    private fun issueEffect(effect: VibrationEffect) {
        val v = vibrator ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                (vibrationAttributes as? VibrationAttributes)?.let {
                    v.vibrate(effect, it)
                } ?: v.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(effect, audioAttributes)
            }
        } catch (_: Throwable) {
        }
    }

    private inner class HapticHandler(looper: Looper) : Handler(looper) {
        /**
         * Holds the last game amplitude, or the burst length on devices without amplitude control.
         * Zero means no game rumble is running, which decides whether a cancel touches the
         * vibrator.
         */
        private var activeLevel: Int = 0
        private var lastGameIpcMs: Long = 0L
        private var currentMotors: Int = 0

        override fun handleMessage(msg: Message) {
            if (released.get()) return
            when (msg.what) {
                MSG_TOUCH_TAP -> handleTouchTap()
                MSG_GAME_RUMBLE -> handleGameRumble(msg.arg1)
                MSG_KEEPALIVE -> handleKeepalive()
                MSG_CANCEL_GAME -> handleCancelGame()
                MSG_CANCEL_ALL -> handleCancelGame(forceCancel = true)
            }
        }

        private fun handleTouchTap() {
            if (!masterEnabled || !touchEnabled) return
            val now = SystemClock.uptimeMillis()
            if (now < gameRumbleActiveUntilMs) return

            val s = strengthPct / 100f
            if (hasAmplitudeControl) {
                // Strength maps linearly onto 8..32. At 60 percent, 8 + 24 * 0.6 = 22.4, which
                // rounds to 22.
                val amp = (MIN_TOUCH_AMP + (MAX_TOUCH_AMP - MIN_TOUCH_AMP) * s)
                    .roundToInt()
                    .coerceIn(MIN_TOUCH_AMP, MAX_TOUCH_AMP)
                issueEffect(VibrationEffect.createOneShot(10L, amp))
            } else {
                // Short tap at the default amplitude; strength scales the duration instead
                val ms = (9f + 5f * s).roundToLong().coerceIn(9L, 14L)
                issueEffect(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

        private fun handleGameRumble(packed: Int) {
            if (!masterEnabled || !inGameEnabled || packed == 0) {
                handleCancelGame()
                return
            }
            currentMotors = packed
            applyCurrentGameRumble(isKeepalive = false)
        }

        private fun handleKeepalive() {
            if (!masterEnabled || !inGameEnabled || currentMotors == 0) {
                handleCancelGame()
                return
            }
            applyCurrentGameRumble(isKeepalive = true)
        }

        private fun applyCurrentGameRumble(isKeepalive: Boolean) {
            // Bit 0 is read as an on/off flag and bits 8 to 15 as a 0..255 level; other bits are
            // ignored.
            val small = (currentMotors and 0x01) != 0
            val large = (currentMotors ushr 8) and 0xFF

            // The square root lifts low levels: large 64 alone gives 0.85 * sqrt(0.25) ≈ 0.43.
            // Small alone gives 0.28, and both at full give 1.0.
            val normalized = if (large == 0) {
                if (small) 0.28f else 0f
            } else {
                (0.15f * (if (small) 1f else 0f) + 0.85f * sqrt(large / 255f)).coerceIn(0f, 1f)
            }

            if (normalized <= 0f) {
                handleCancelGame()
                return
            }

            val s = strengthPct / 100f
            val now = SystemClock.uptimeMillis()

            if (hasAmplitudeControl) {
                // Full motors at 60 percent give 1.0 * 0.6 * 96 = 57.6, which rounds to 58.
                val targetAmp = (normalized * s * MAX_GAME_AMP).roundToInt().coerceIn(MIN_GAME_AMP, MAX_GAME_AMP)
                // Skip updates that come too soon or barely change the amplitude
                val shouldIssue = isKeepalive || activeLevel == 0 || 
                                  ((now - lastGameIpcMs >= GAME_THROTTLE_MS) && 
                                  (abs(targetAmp - activeLevel) >= 4))
                
                // Keepalives and the first pulse always go through. Any other update needs 45 ms
                // since the last one and an amplitude change of at least 4.
                if (shouldIssue) {
                    issueEffect(VibrationEffect.createOneShot(GAME_PULSE_LEN_MS, targetAmp))
                    activeLevel = targetAmp
                    lastGameIpcMs = now
                    gameRumbleActiveUntilMs = now + GAME_PULSE_LEN_MS
                    // The keepalive fires 85 ms after each pulse, before the 120 ms pulse ends, so
                    // rumble continues without a gap while currentMotors is non-zero. A skipped
                    // update leaves it armed.
                    removeMessages(MSG_KEEPALIVE)
                    sendEmptyMessageDelayed(MSG_KEEPALIVE, GAME_KEEPALIVE_MS)
                }
            } else {
                // Intensity becomes a burst length of 14..36 ms; full motors at 60 percent give 14
                // + 22 * 0.6 = 27.2, so 27 ms. Because bursts are shorter than the 85 ms
                // keepalive, this rumble pulses rather than holds.
                val burstMs = (14f + 22f * normalized * s).roundToInt().coerceIn(14, 36)
                val shouldIssue = isKeepalive || activeLevel == 0 || (now - lastGameIpcMs >= GAME_KEEPALIVE_MS)
                if (shouldIssue) {
                    issueEffect(VibrationEffect.createOneShot(burstMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
                    activeLevel = burstMs
                    lastGameIpcMs = now
                    // The extra 10 ms keeps touch taps suppressed slightly past the end of the
                    // burst.
                    gameRumbleActiveUntilMs = now + burstMs + 10L
                }
                removeMessages(MSG_KEEPALIVE)
                sendEmptyMessageDelayed(MSG_KEEPALIVE, GAME_KEEPALIVE_MS)
            }
        }

        private fun handleCancelGame(forceCancel: Boolean = false) {
            removeMessages(MSG_KEEPALIVE)
            // An unforced cancel with no game rumble active leaves the vibrator alone, so a
            // running touch tap is not cut short.
            val wasActive = activeLevel != 0 || forceCancel
            currentMotors = 0
            activeLevel = 0
            gameRumbleActiveUntilMs = 0L
            if (wasActive) {
                try {
                    vibrator?.cancel()
                } catch (_: Throwable) {
                }
            }
        }
    }

    private companion object {
        const val MSG_TOUCH_TAP = 1
        const val MSG_GAME_RUMBLE = 2
        const val MSG_CANCEL_GAME = 3
        const val MSG_CANCEL_ALL = 4
        const val MSG_KEEPALIVE = 5

        const val TOUCH_COOLDOWN_MS = 18L
        
        const val GAME_THROTTLE_MS = 45L
        const val GAME_PULSE_LEN_MS = 120L
        const val GAME_KEEPALIVE_MS = 85L

        const val MIN_GAME_AMP = 10
        const val MAX_GAME_AMP = 96
        const val MIN_TOUCH_AMP = 8
        const val MAX_TOUCH_AMP = 32
    }
}
