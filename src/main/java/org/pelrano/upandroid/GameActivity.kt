/*
 * Hosts a running game: a full-screen SurfaceView whose surface is handed to NativeBridge, with a
 * TouchControllerOverlay drawn above it. Physical gamepad input is folded into one button mask
 * plus four stick axes, and the whole state is sent to native code on every change. While the
 * activity is resumed, a Choreographer callback polls native frame state each vsync and splits one
 * packed Long into rumble updates for HapticController and work-duration reports for an ADPF hint
 * session. Settings from SettingsRepository are applied at creation, on resume, after the in-game
 * SettingsDialog saves, and in surfaceChanged, where they configure the native renderer before it
 * starts. Leaving to the menu mutes audio, releases haptics and kills the process.
 */
package org.pelrano.upandroid

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.PerformanceHintManager
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlin.math.abs
import org.pelrano.upandroid.ui.SettingsDialog
import org.pelrano.upandroid.ui.TouchControllerOverlay

/**
 * Registered as its own SurfaceHolder.Callback in onCreate, so the surface methods at the end of
 * the class start and stop native rendering.
 */
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {
    private lateinit var surfaceView: SurfaceView
    private lateinit var touchOverlay: TouchControllerOverlay
    /**
     * These lateinit fields are set in onCreate. settings must exist before
     * touchOverlay.applySettings and checkConnectedControllers run, because reading it earlier
     * throws.
     */
    private lateinit var settings: SettingsRepository
    private lateinit var hapticController: HapticController
    private var inputManager: InputManager? = null

    /**
     * Whole native pad bitmask, built from key events (mapKeyCodeToMask bits) and from the hat and
     * trigger axes. Every update sends it complete with the four axes, so bits an event does not
     * touch keep their last value.
     */
    private var physicalPadMask = 0
    /**
     * Stick axes, kept in [-1, 1] after a 0.12 dead zone, so key events can resend them unchanged
     * alongside a new mask.
     */
    private var physicalLx = 0f
    private var physicalLy = 0f
    private var physicalRx = 0f
    private var physicalRy = 0f
    private var inGameSettingsDialog: SettingsDialog? = null
    /**
     * Back-press bookkeeping for handleGlobalBackPressed: the time of the previous press and how
     * many presses fell inside its 2500 ms window.
     */
    private var lastBackPressTimeMs: Long = 0
    private var backPressCount: Int = 0
    /**
     * Last 16-bit motor value taken from the packed frame state. 0 means no rumble, and
     * HapticController is called only when the value changes.
     */
    private var lastGameMotorState: Int = 0
    /**
     * Created lazily by ensureAdpfSession on API 31+. adpfInitialized stops further attempts once
     * one finishes without throwing.
     */
    private var adpfSession: PerformanceHintManager.Session? = null
    private var adpfInitialized = false

    /**
     * Opens the system document picker. A null uri means the picker was cancelled and nothing
     * happens. Otherwise the import message is toasted, and the open settings dialog, if any,
     * refreshes so the imported save appears.
     */
    private val importSaveLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            val (_, message) = SaveManager.importSaveFromZip(this, uri)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            inGameSettingsDialog?.refreshActiveTab()
        }
    }

    /**
     * Uses the app-specific external "savestates" directory, or the internal one when the external
     * directory is null. The folder is created on demand, and its absolute path is what
     * NativeBridge.saveState and loadState receive.
     */
    fun getSaveStatesDir(): File {
        val baseDir = getExternalFilesDir("savestates") ?: File(filesDir, "savestates")
        if (!baseDir.exists()) baseDir.mkdirs()
        return baseDir
    }

    /**
     * The default slot is read from settings at call time, so the overlay button and the Select+L1
     * shortcut use the currently active slot, while the settings dialog passes its own. A
     * successful save refreshes the dialog so the slot list shows it.
     */
    fun performQuickSave(slot: Int = settings.activeSaveStateSlot) {
        val path = getSaveStatesDir().absolutePath
        val success = NativeBridge.saveState(slot, path)
        if (success) {
            Toast.makeText(this, "⚡ Quick Saved (Slot $slot)", Toast.LENGTH_SHORT).show()
            inGameSettingsDialog?.refreshActiveTab()
        } else {
            Toast.makeText(this, "❌ Quick Save Failed (Slot $slot)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A successful load dismisses the settings dialog and returns straight to play. Its dismiss
     * listener then clears inGameSettingsDialog and hides the system bars again.
     */
    fun performQuickLoad(slot: Int = settings.activeSaveStateSlot) {
        val path = getSaveStatesDir().absolutePath
        val success = NativeBridge.loadState(slot, path)
        if (success) {
            Toast.makeText(this, "⚡ Quick Loaded (Slot $slot)", Toast.LENGTH_SHORT).show()
            inGameSettingsDialog?.dismiss()
        } else {
            Toast.makeText(this, "❌ Load Failed: Slot $slot is empty", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Choreographer frame time, in ns, of the last ADPF report; compared against frameTimeNanos
     * for the 250 ms floor.
     */
    private var lastAdpfReportTimeNanos = 0L
    // ADPF is re-reported only when the reported cost changes, or after a
    // 250 ms floor to keep the hint warm.
    private var lastReportedAdpfNanos = -1L

    /**
     * Runs once per vsync while resumed. It is posted in onResume, removed in onPause, and
     * re-posts itself at the end of each frame unless the activity is finishing or destroyed.
     */
    private val adpfFrameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (isFinishing || isDestroyed) return
            try {
                // True only when both vibration settings are on and no settings dialog is open. It
                // is passed to pollFrameState and gates the motor handling below.
                val canRumble = settings.vibrationEnabled && settings.inGameVibrationEnabled && inGameSettingsDialog == null
                val packedState = NativeBridge.pollFrameState(canRumble)

                if (canRumble) {
                    // Bits 21–36 carry the motor value. For example, a packed state of 0x600000
                    // gives 3. The 0xFFFF mask drops the frame-cost bits from 37 up.
                    val motorState = ((packedState ushr 21) and 0xFFFFL).toInt()
                    if (motorState != lastGameMotorState) {
                        lastGameMotorState = motorState
                        hapticController.updateGameRumble(motorState)
                    }
                } else if (lastGameMotorState != 0) {
                    // When rumble is not allowed, a still-active motor value is cleared once and
                    // the rumble cancelled, so rumble stops while a dialog is open or vibration is
                    // off.
                    lastGameMotorState = 0
                    hapticController.cancelGameRumble()
                }

                // ADPF hint from the frame cost packed into bits 37+ (µs).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Once an attempt has completed this returns after a flag check, so calling it
                    // every frame is cheap.
                    ensureAdpfSession()
                    // Bits 37–62 hold the frame cost in microseconds; for example, 12,000 µs
                    // becomes 12,000,000 ns. A zero cost skips the report entirely.
                    val realCostUs = (packedState ushr 37) and 0x3FFFFFFL   // 26 bits
                    val realCostNanos = realCostUs * 1000L
                    if (realCostNanos > 0L) {
                        // Reported duration is at least 30 ms.
                        val reportNanos = maxOf(realCostNanos, 30_000_000L)
                        // With the 30 ms minimum, every frame under 30 ms reports the same
                        // 30,000,000 ns, so steady fast frames count as unchanged and are resent
                        // only by the 250 ms floor. For example, 12 ms then 20 ms gives one
                        // report, while 12 ms then 41 ms gives two.
                        val changed = reportNanos != lastReportedAdpfNanos
                        val floorElapsed = frameTimeNanos - lastAdpfReportTimeNanos >= 250_000_000L
                        if (changed || floorElapsed) {
                            lastReportedAdpfNanos = reportNanos
                            lastAdpfReportTimeNanos = frameTimeNanos
                            // runCatching keeps a failing report from reaching the outer catch. If
                            // adpfSession is still null, nothing is reported.
                            runCatching {
                                adpfSession?.reportActualWorkDuration(reportNanos)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Safe polling fallback.
            }
            
            // Re-posting sits outside the try, so an exception while polling does not end the
            // per-frame loop.
            if (!isFinishing && !isDestroyed) {
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    // Creates the ADPF hint session once, over the native performance threads.
    private fun ensureAdpfSession() {
        // Returns before API 31, where PerformanceHintManager does not exist, and once an attempt
        // has completed.
        if (adpfInitialized || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val tids = NativeBridge.getPerformanceThreadIds()
        // With no native thread ids yet, the flag stays false and the next frame tries again, so
        // the session can be created once native threads start.
        if (tids.isEmpty()) return
        try {
            val phm = getSystemService(PerformanceHintManager::class.java)
            // The target duration of 33,333,333 ns equals 1/30 of a second. If the service is
            // null, the session stays null, and because the flag is still set no later attempt is
            // made.
            adpfSession = phm?.createHintSession(tids, 33_333_333L)
            adpfInitialized = true // assigned once; never re-created
        } catch (t: Throwable) {
            // Leave adpfInitialized false; retried on the next frame.
        }
    }

    /**
     * Any display event re-reads the default display's refresh rate and passes it to native code.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) { applyRefreshRate() }
        override fun onDisplayRemoved(displayId: Int) { applyRefreshRate() }
        override fun onDisplayChanged(displayId: Int) { applyRefreshRate() }
    }

    @Suppress("DEPRECATION")
    private fun applyRefreshRate() {
        // Falls back to 60 Hz when the window service or display is unavailable or the lookup
        // throws, so native code always receives a rate.
        var refreshRate = 60f
        try {
            val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = wm?.defaultDisplay
            if (display != null) {
                refreshRate = display.refreshRate
            }
        } catch (t: Throwable) {}

        NativeBridge.setRefreshRate(refreshRate)
    }

    /**
     * A controller being plugged in, unplugged or changed re-runs the touch-overlay visibility
     * check.
     */
    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) { checkConnectedControllers() }
        override fun onInputDeviceRemoved(deviceId: Int) { checkConnectedControllers() }
        override fun onInputDeviceChanged(deviceId: Int) { checkConnectedControllers() }
    }

    /**
     * Asks the window for the first supported mode within 0.5 Hz of 60 Hz. With modes at 120, 90
     * and 60.0 Hz the 60 Hz mode id is chosen; with only 120 and 90, no mode id is set. Called
     * from onCreate and again in onResume.
     */
    @Suppress("DEPRECATION")
    private fun enforceSixtyHzDisplayMode() {
        try {
            // Below API 30, Activity.display is unavailable, so the mode comes from
            // windowManager.defaultDisplay and only preferredDisplayModeId is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val display = windowManager.defaultDisplay
                val failSafeMode = display.supportedModes.firstOrNull { abs(it.refreshRate - 60f) < 0.5f }
                if (failSafeMode != null) {
                    val attrs = window.attributes
                    attrs.preferredDisplayModeId = failSafeMode.modeId
                    window.attributes = attrs
                }
                return
            }
            
            val attrs = window.attributes
            // On API 30+ the preferred refresh rate is set even when no matching mode exists.
            attrs.preferredRefreshRate = 60f
            
            val displayModes = try {
                display?.supportedModes ?: emptyArray()
            } catch (t: Throwable) {
                emptyArray()
            }
            
            val matchingMode = displayModes.firstOrNull { abs(it.refreshRate - 60f) < 0.5f }
            if (matchingMode != null) {
                attrs.preferredDisplayModeId = matchingMode.modeId
            }
            
            // API 34+ only: turns off the frame-rate boost on touch, so touching the overlay does
            // not raise the rate above the 60 Hz request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                attrs.setFrameRateBoostOnTouchEnabled(false)
            }
            // The edited attributes take effect only when written back to the window.
            window.attributes = attrs
        } catch (t: Throwable) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 27+ the game can show over the lock screen and wake the display.
        // FLAG_KEEP_SCREEN_ON stops the screen timing out during play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enforceSixtyHzDisplayMode()

        // Runs before settings and views are set up.
        val processor = IsoCacheProcessor(this)
        processor.ensureResourcesCopied()

        settings = SettingsRepository(this)
        // The haptic controller receives all four vibration settings before the overlay is given
        // it.
        hapticController = HapticController(this).apply {
            updateConfig(
                settings.vibrationEnabled,
                settings.touchVibrationEnabled,
                settings.inGameVibrationEnabled,
                settings.vibrationStrength
            )
        }

        val root = FrameLayout(this)
        surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)

        // The overlay routes its buttons to the same quit, settings and quick save/load paths that
        // gamepad keys and back presses use. Edited layouts are persisted through settings.
        touchOverlay = TouchControllerOverlay(this).apply {
            setHapticController(hapticController)
            applySettings(settings)
            setOnExitClicked {
                showQuitConfirmationDialog()
            }
            setOnSettingsClicked {
                showInGameSettingsDialog()
            }
            setOnQuickSaveClicked {
                performQuickSave()
            }
            setOnQuickLoadClicked {
                performQuickLoad()
            }
            setOnSaveEditLayout { layout ->
                settings.saveCustomButtonLayout(layout)
            }
        }

        // Views are added in this order, so the overlay draws above the game surface and receives
        // touches first.
        root.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(touchOverlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        hideSystemUI()

        // Both listeners are registered with a null handler from onCreate, so callbacks arrive on
        // the main looper. They are unregistered in onDestroy.
        inputManager = getSystemService(Context.INPUT_SERVICE) as? InputManager
        inputManager?.registerInputDeviceListener(inputDeviceListener, null)
        
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        displayManager?.registerDisplayListener(displayListener, null)
        // Initial refresh rate and controller check, since the listeners fire only on later
        // changes.
        applyRefreshRate()
        
        checkConnectedControllers()

        // Tied to this activity's lifecycle, so back gestures reach handleGlobalBackPressed
        // instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleGlobalBackPressed()
            }
        })
    }

    private fun handleGlobalBackPressed() {
        // In layout edit mode, back saves the layout and leaves edit mode instead of offering to
        // quit.
        if (touchOverlay.isEditMode()) {
            touchOverlay.exitEditMode(save = true)
        } else {
            val currentTimeMs = System.currentTimeMillis()
            // A press within 2500 ms of the previous one raises backPressCount, a later press
            // restarts it at 1, and a count of 2 resets it to 0. Presses at 0, 1000 and 5000 ms
            // give counts 1, 2 (reset to 0) and 1. The quit dialog is shown on every press.
            if (currentTimeMs - lastBackPressTimeMs < 2500) {
                backPressCount++
            } else {
                backPressCount = 1
            }
            lastBackPressTimeMs = currentTimeMs

            if (backPressCount >= 2) {
                backPressCount = 0
                showQuitConfirmationDialog()
            } else {
                showQuitConfirmationDialog()
            }
        }
    }

    /**
     * controllerMode 1 always shows touch controls and 2 always hides them. Any other value falls
     * through to gamepad detection.
     */
    private fun checkConnectedControllers() {
        if (settings.controllerMode == 1) {
            touchOverlay.setShowTouchControls(true)
            return
        } else if (settings.controllerMode == 2) {
            touchOverlay.setShowTouchControls(false)
            return
        }

        val deviceIds = InputDevice.getDeviceIds()
        var hasPhysicalGamepad = false
        for (id in deviceIds) {
            val device = InputDevice.getDevice(id) ?: continue
            val sources = device.sources
            // Each source constant combines a class bit with a device bit, so all its bits must be
            // present. Virtual devices are skipped.
            if (!device.isVirtual && ((sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || 
                (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                hasPhysicalGamepad = true
                break
            }
        }
        // With a gamepad attached, touch controls hide only when autoHideTouchOnGamepad is set.
        // Without one, they are always shown.
        touchOverlay.setShowTouchControls(if (hasPhysicalGamepad) !settings.autoHideTouchOnGamepad else true)
    }

    private fun showInGameSettingsDialog() {
        if (isFinishing || isDestroyed) return
        // Rumble stops when the dialog opens, and the frame callback keeps it off while
        // inGameSettingsDialog is non-null.
        lastGameMotorState = 0
        hapticController.cancelGameRumble()
        
        runOnUiThread {
            // onSettingsChanged reapplies overlay settings, re-checks controllers and pushes the
            // four volumes to native code right away, without waiting for onResume.
            val dialog = SettingsDialog(
                context = this@GameActivity,
                settings = settings,
                isMidGame = true,
                onEditControlsRequested = {
                    touchOverlay.startEditMode()
                    hideSystemUI()
                },
                onImportSaveRequested = { importSaveLauncher.launch(arrayOf("*/*")) },
                onSaveStateRequested = { slot -> performQuickSave(slot) },
                onLoadStateRequested = { slot -> performQuickLoad(slot) },
                onSettingsChanged = {
                    touchOverlay.applySettings(settings)
                    checkConnectedControllers()
                    NativeBridge.setAudioChannelVolumes(
                        settings.masterVolume,
                        settings.bgmVolume,
                        settings.sfxVolume,
                        settings.voiceVolume
                    )
                    hideSystemUI()
                }
            )
            // Clearing the field lets the frame callback allow rumble again.
            dialog.setOnDismissListener {
                inGameSettingsDialog = null
                touchOverlay.applySettings(settings)
                hideSystemUI()
            }
            dialog.show()
            // The field is assigned after show(), so it is non-null only once the dialog is
            // displayed.
            inGameSettingsDialog = dialog
        }
    }

    /**
     * Builds the quit dialog in code each time. Both buttons dismiss it, and the dismiss listener
     * restores immersive mode.
     */
    private fun showQuitConfirmationDialog() {
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.CENTER)

            val density = resources.displayMetrics.density
            // Width is 55% of the screen, clamped to 320–520 dp. 1280 px at density 3 gives 704
            // px, raised to the 960 px minimum; 2400 px at density 3 gives 1320 px, inside
            // 960–1560.
            val dialogWidth = (resources.displayMetrics.widthPixels * 0.55f).toInt().coerceIn((320 * density).toInt(), (520 * density).toInt())

            val modalLayout = android.widget.LinearLayout(this@GameActivity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.dialog_up_bg)
                setPadding((24 * density).toInt(), (20 * density).toInt(), (24 * density).toInt(), (20 * density).toInt())
                layoutParams = android.widget.LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val titleView = android.widget.TextView(this@GameActivity).apply {
                text = "⚔ QUIT TO MAIN MENU?"
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f)
                setTextColor(0xFFF59E0B.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }

            val descView = android.widget.TextView(this@GameActivity).apply {
                text = "Are you sure you want to end your current fight and return to the main menu?"
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setTextColor(0xFFE2E8F0.toInt())
                setPadding(0, (10 * density).toInt(), 0, (20 * density).toInt())
            }

            val buttonsLayout = android.widget.LinearLayout(this@GameActivity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
            }

            val cancelButton = android.widget.Button(this@GameActivity).apply {
                text = "CANCEL"
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(0xFFCBD5E1.toInt())
                setBackgroundResource(R.drawable.btn_up_secondary)
                setOnClickListener {
                    dialog.dismiss()
                    hideSystemUI()   // restore immersive mode
                }
            }

            val quitButton = android.widget.Button(this@GameActivity).apply {
                text = "QUIT TO MENU"
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundResource(R.drawable.btn_up_primary)
                setOnClickListener {
                    dialog.dismiss()
                    handleExitToMenu()
                }
            }

            val buttonHeight = (48 * density).toInt()
            // Width 0 with weights 1.0 and 1.2 splits the row by weight, giving the quit button
            // about 55% of the space left after margins.
            val cancelParams = android.widget.LinearLayout.LayoutParams(0, buttonHeight, 1.0f).apply {
                rightMargin = (8 * density).toInt()
            }
            buttonsLayout.addView(cancelButton, cancelParams)

            val quitParams = android.widget.LinearLayout.LayoutParams(0, buttonHeight, 1.2f).apply {
                leftMargin = (8 * density).toInt()
            }
            buttonsLayout.addView(quitButton, quitParams)

            modalLayout.addView(titleView)
            modalLayout.addView(descView)
            modalLayout.addView(buttonsLayout)

            dialog.setContentView(modalLayout)
            
            dialog.setOnDismissListener {
                hideSystemUI()
            }
            
            dialog.show()
        }
    }

    /**
     * Rumble and audio stop before finish(). Killing the process right after means no later
     * lifecycle callback runs, and the next launch starts a new process with new native state.
     */
    private fun handleExitToMenu() {
        lastGameMotorState = 0
        hapticController.release()
        NativeBridge.setAudioMuted(true)
        finish()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Only gamepad or joystick sources are consumed. Each such event resamples every axis and
     * resends the whole pad state.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val source = event.source
        if (isGamepadEvent(source)) {
            // Values within 0.12 of center become 0. A left-stick X of 0.1 sends 0, while 0.3
            // passes unchanged.
            physicalLx = event.getAxisValue(MotionEvent.AXIS_X).coerceIn(-1f, 1f)
            physicalLy = event.getAxisValue(MotionEvent.AXIS_Y).coerceIn(-1f, 1f)
            if (abs(physicalLx) < 0.12f) physicalLx = 0f
            if (abs(physicalLy) < 0.12f) physicalLy = 0f

            var rx = event.getAxisValue(MotionEvent.AXIS_Z)
            var ry = event.getAxisValue(MotionEvent.AXIS_RZ)

            // The right stick is read from Z/RZ, falling back to RX/RY when both are exactly 0, so
            // devices reporting it on either pair work.
            if (rx == 0f && ry == 0f) {
                rx = event.getAxisValue(MotionEvent.AXIS_RX)
                ry = event.getAxisValue(MotionEvent.AXIS_RY)
            }
            if (abs(rx) < 0.12f) rx = 0f
            if (abs(ry) < 0.12f) ry = 0f
            physicalRx = rx.coerceIn(-1f, 1f)
            physicalRy = ry.coerceIn(-1f, 1f)

            // Hat bits equal mapKeyCodeToMask's D-pad values (left 0x80, right 0x20, up 0x10, down
            // 0x40), so the hat and D-pad keys drive the same buttons. Trigger bits 0x100 and
            // 0x200 likewise match L2 and R2.
            val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            var hatMask = 0
            if (hatX < -0.5f) hatMask = hatMask or 0x80
            if (hatX > 0.5f) hatMask = hatMask or 0x20
            if (hatY < -0.5f) hatMask = hatMask or 0x10
            if (hatY > 0.5f) hatMask = hatMask or 0x40

            val lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER)
            val rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER)
            var trigMask = 0
            if (lt > 0.5f) trigMask = trigMask or 0x100
            if (rt > 0.5f) trigMask = trigMask or 0x200

            // D-pad and trigger bits driven by the axes above
            val bitsMask = 0x3F0
            // 0x3F0 covers 0x10 through 0x200. Those six bits are replaced from the axes, while
            // face, shoulder, stick-click, Start and Select bits keep their key state; 0x4080 with
            // the hat centered becomes 0x4000. A D-pad or L2/R2 key held via onKeyDown is also
            // cleared by the next such motion event.
            physicalPadMask = (physicalPadMask and bitsMask.inv()) or hatMask or trigMask

            NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Back is intercepted here as well and routed to handleGlobalBackPressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleGlobalBackPressed()
            return true
        }
        // Holding Select (bit 1) while pressing L1 or R1 runs quick save or quick load instead of
        // sending the shoulder button.
        if (event != null && isGamepadEvent(event.source)) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 && (physicalPadMask and 1) != 0) {
                performQuickSave()
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 && (physicalPadMask and 1) != 0) {
                performQuickLoad()
                return true
            }
            // Unmapped keys return 0 and fall through to default handling.
            val mappedMask = mapKeyCodeToMask(keyCode)
            if (mappedMask != 0) {
                physicalPadMask = physicalPadMask or mappedMask
                NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && isGamepadEvent(event.source)) {
            // With Select still held, the matching L1/R1 release is swallowed, since its press set
            // no bit.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 && (physicalPadMask and 1) != 0) {
                // Quick save already ran on key down
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 && (physicalPadMask and 1) != 0) {
                // Quick load already ran on key down
                return true
            }
            val mappedMask = mapKeyCodeToMask(keyCode)
            if (mappedMask != 0) {
                // Clears only the released key's bit, leaving other held buttons set.
                physicalPadMask = physicalPadMask and mappedMask.inv()
                NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // Maps Android gamepad keys to the native pad bitmask.
    private fun mapKeyCodeToMask(keyCode: Int): Int {
        // Each key maps to one distinct bit from 1 to 32768, so presses combine with OR and
        // releases clear with AND NOT. Select is bit 1, which the L1/R1 shortcuts test.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 16
            KeyEvent.KEYCODE_DPAD_DOWN -> 64
            KeyEvent.KEYCODE_DPAD_LEFT -> 128
            KeyEvent.KEYCODE_DPAD_RIGHT -> 32
            KeyEvent.KEYCODE_BUTTON_A -> 16384
            KeyEvent.KEYCODE_BUTTON_B -> 8192
            KeyEvent.KEYCODE_BUTTON_X -> 32768
            KeyEvent.KEYCODE_BUTTON_Y -> 4096
            KeyEvent.KEYCODE_BUTTON_L1 -> 1024
            KeyEvent.KEYCODE_BUTTON_R1 -> 2048
            KeyEvent.KEYCODE_BUTTON_L2 -> 256
            KeyEvent.KEYCODE_BUTTON_R2 -> 512
            KeyEvent.KEYCODE_BUTTON_THUMBL -> 2
            KeyEvent.KEYCODE_BUTTON_THUMBR -> 4
            KeyEvent.KEYCODE_BUTTON_START -> 8
            KeyEvent.KEYCODE_BUTTON_SELECT -> 1
            else -> 0
        }
    }

    /**
     * Requires all bits of the gamepad or joystick source constant, the same test
     * checkConnectedControllers uses.
     */
    private fun isGamepadEvent(source: Int): Boolean {
        return (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
               (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    /**
     * Re-applies display and immersive modes and reloads settings into the overlay and native
     * audio. It then unmutes and restarts the frame loop that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        enforceSixtyHzDisplayMode()
        hideSystemUI()
        settings.reload()
        touchOverlay.applySettings(settings)
        checkConnectedControllers()
        NativeBridge.setAudioMuted(false)
        NativeBridge.setAudioChannelVolumes(
            settings.masterVolume,
            settings.bgmVolume,
            settings.sfxVolume,
            settings.voiceVolume
        )
        Choreographer.getInstance().postFrameCallback(adpfFrameCallback)
    }

    /**
     * The frame loop is removed first, so no rumble update follows the haptic cancel; then audio
     * is muted.
     */
    override fun onPause() {
        super.onPause()
        Choreographer.getInstance().removeFrameCallback(adpfFrameCallback)
        lastGameMotorState = 0
        hapticController.cancelAll()
        NativeBridge.setAudioMuted(true)
    }

    /**
     * Repeats the haptic cancel and mute done in onPause.
     */
    override fun onStop() {
        super.onStop()
        lastGameMotorState = 0
        hapticController.cancelAll()
        NativeBridge.setAudioMuted(true)
    }

    /**
     * Unregisters both listeners and releases haptics. When the activity is finishing rather than
     * being recreated, the process is killed as in handleExitToMenu.
     */
    override fun onDestroy() {
        super.onDestroy()
        inputManager?.unregisterInputDeviceListener(inputDeviceListener)
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        displayManager?.unregisterDisplayListener(displayListener)
        lastGameMotorState = 0
        hapticController.release()
        NativeBridge.setAudioMuted(true)
        if (isFinishing) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * Dialogs and transient bars can bring the system bars back, so immersive mode is re-applied
     * whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Hides the status and navigation bars. On API 28+ the content also extends into short-edge
     * display cutouts.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                // A swipe shows the bars briefly over the content, after which they hide again.
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Pre-API 30 equivalent using the deprecated flags; IMMERSIVE_STICKY gives the same
            // swipe-to-reveal behaviour.
            val flags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * Votes 60 FPS for the new surface on API 30+ and ignores failures. Native rendering is
     * started in surfaceChanged, not here.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Vote Fixed_Source 60 FPS lock
                holder.surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (t: Throwable) {}
        }
        applyRefreshRate()
    }

    /**
     * Called after surfaceCreated and again on every size or format change. Each call reconfigures
     * native code and calls onSurfaceCreated with the current surface and size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Vote Fixed_Source 60 FPS lock
                holder.surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (t: Throwable) {}
        }
        applyRefreshRate()
        
        // Intent extras override stored settings; an intent without "fpsIdx", for example, uses
        // settings.fpsIdx.
        val rendererIdx = intent.getIntExtra("rendererIdx", settings.rendererIdx)
        val resolutionIdx = intent.getIntExtra("resolutionIdx", settings.resolutionIdx)
        val aspectIdx = intent.getIntExtra("aspectIdx", settings.aspectIdx)
        val fpsIdx = intent.getIntExtra("fpsIdx", settings.fpsIdx)
        val hudLayoutIdx = intent.getIntExtra("hudLayoutIdx", settings.hudLayoutIdx)
        // All native setters run before NativeBridge.onSurfaceCreated below, so the renderer
        // starts with this configuration.
        NativeBridge.setHudLayout(hudLayoutIdx)
        NativeBridge.setResolutionScale(resolutionIdx)
        NativeBridge.setDownloadMode(settings.downloadModeIdx)
        // A new IsoCacheProcessor is built only to read its cache directory path.
        val gameCachePath = IsoCacheProcessor(this).cacheDir.absolutePath
        NativeBridge.setGameCacheDirectory(gameCachePath)
        // VU1 record/replay folder: created here and passed to native code as
        // an absolute path.
        val vuRecordDir = getExternalFilesDir("vu-record") ?: File(filesDir, "vu-record")
        val vuRecordPath = vuRecordDir.absolutePath
        vuRecordDir.mkdirs()          // ensure it exists
        android.util.Log.i("up_android", "[vu] recording folder (app side): $vuRecordPath canWrite=${vuRecordDir.canWrite()}")
        NativeBridge.setVectorProgramFolder(vuRecordPath)
        NativeBridge.setAudioChannelVolumes(
            settings.masterVolume, 
            settings.bgmVolume, 
            settings.sfxVolume, 
            settings.voiceVolume
        )
        NativeBridge.setAudioConfig(settings.audioSchedulingIdx, settings.audioBufferSizeIdx)
        NativeBridge.setSpikeLoggingEnabled(settings.perfSpikeLoggingEnabled)
        // Last step: hands the surface, its pixel size and the chosen indices to native code.
        NativeBridge.onSurfaceCreated(holder.surface, width, height, rendererIdx, resolutionIdx, aspectIdx, fpsIdx)
    }

    /**
     * The Surface is valid only until this returns, so native code must stop using it within
     * onSurfaceDestroyed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        NativeBridge.onSurfaceDestroyed()
    }
}
