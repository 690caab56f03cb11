/*
 * Builds a full-screen settings dialog entirely in code, with a fixed tab sidebar on the left and
 * a scrolling content pane on the right that is refilled from SettingsRepository whenever a tab is
 * picked or rebuilt. A tab click runs selectTab, which restyles the tab buttons, sets the header
 * text and calls buildTabContent. That method clears the pane and dispatches to one builder per
 * tab. The builders compose rows through addSectionHeader, addNote, addSpinnerRow, addSwitchRow
 * and addSliderRow, whose callbacks write each changed value back into settings. When isMidGame is
 * true, several callbacks also push values straight into the running engine through NativeBridge,
 * while save, load, import and control editing are handed to the caller's lambdas.
 */
package org.pelrano.upandroid.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.pelrano.upandroid.MenuSound
import org.pelrano.upandroid.NativeBridge
import org.pelrano.upandroid.R
import org.pelrano.upandroid.SaveManager
import org.pelrano.upandroid.SettingsRepository

/**
 * Every callback parameter is optional. A null onImportSaveRequested makes the import button show
 * a toast instead. The reposition button appears only mid-game with a non-null
 * onEditControlsRequested. Null save or load callbacks leave those buttons without an action
 * beyond their own UI updates. isMidGame changes titles, disables the renderer and aspect
 * spinners, and decides whether changed values are also sent to NativeBridge at once.
 */
class SettingsDialog(
    context: Context,
    private val settings: SettingsRepository,
    private val isMidGame: Boolean = false,
    private val onEditControlsRequested: (() -> Unit)? = null,
    private val onImportSaveRequested: (() -> Unit)? = null,
    private val onSaveStateRequested: ((Int) -> Unit)? = null,
    private val onLoadStateRequested: ((Int) -> Unit)? = null,
    private val onSettingsChanged: (() -> Unit)? = null
) : Dialog(context, R.style.Theme_GodHandFullscreenDialog) {

    /**
     * Tab labels in display order. The position of each label is the index that selectTab and
     * buildTabContent switch on, so reordering this list means reordering both when blocks as
     * well.
     */
    private val tabsList = listOf("GRAPHICS", "CONTROLS", "SOUND", "SAVES", "LOGS")
    /**
     * Index into tabsList of the tab now shown. It is read by buildTabContent, and by the delayed
     * rebuild after a save so that the rebuild only redraws while the saves tab (3) is still open.
     */
    private var activeTab = 0

    /**
     * Filled in init in the same order as tabsList, so button i belongs to tab i; selectTab
     * restyles the buttons by that position.
     */
    private val tabButtons = mutableListOf<Button>()
    /**
     * tabTitleTv, tabSubtitleTv and contentContainer are assigned in init before the closing
     * selectTab(0) call, which writes to all three. Touching any of them before assignment throws,
     * as lateinit requires.
     */
    private lateinit var tabTitleTv: TextView
    private lateinit var tabSubtitleTv: TextView
    /**
     * Holds every view of the current tab. buildTabContent is the only place that empties it, and
     * the add helpers append to it unless given another container.
     */
    private lateinit var contentContainer: LinearLayout

    /**
     * Builds the whole view tree once; later only the children of contentContainer are replaced.
     */
    init {
        // The title feature is requested here, before setContentView at the end of this block,
        // because Android rejects window feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(0xFF09090B.toInt()))
        // Stretches the dialog window over the whole screen; applyFullscreenWindow repeats this on
        // start and whenever focus returns.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Root horizontal split
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFF09090B.toInt())
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // 1. Left Column (Sidebar Tabs)
        val sidebar = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0D0E13.toInt())
            // All sizes go through dpToPx so spacing scales with screen density; for example 12 dp
            // at density 2.0 becomes 24 px.
            setPadding(dpToPx(12), dpToPx(16), dpToPx(12), dpToPx(14))
        }

        // Brand Label
        val brandLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(14))
        }
        val appTitle = TextView(context).apply {
            // The brand title reads PAUSE when the dialog is opened over a running game and UP
            // otherwise.
            text = if (isMidGame) "PAUSE" else "UP"
            textSize = 15f
            setTextColor(0xFFF8FAFC.toInt())
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.14f
        }
        val portCredit = TextView(context).apply {
            text = "v2.3 • Tinker"
            textSize = 8.5f
            setTextColor(0xFFD4AF37.toInt())
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.12f
        }
        val appSub = TextView(context).apply {
            text = "SYSTEM SETTINGS"
            textSize = 8.5f
            setTextColor(0xFF64748B.toInt())
            letterSpacing = 0.14f
            typeface = Typeface.MONOSPACE
        }
        brandLayout.addView(appTitle)
        brandLayout.addView(portCredit)
        brandLayout.addView(appSub)
        sidebar.addView(brandLayout)

        // Tab Buttons
        val tabsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Each button captures its own index, so a click calls selectTab with that tab's position
        // in tabsList.
        tabsList.forEachIndexed { index, label ->
            val btnTab = Button(context).apply {
                text = label
                textSize = 11f
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12), 0, dpToPx(8), 0)
                letterSpacing = 0.10f
                setOnClickListener { selectTab(index) }
            }
            // Collected in creation order so the indices in tabButtons keep matching those in
            // tabsList.
            tabButtons.add(btnTab)
            val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36)).apply {
                setMargins(0, 0, 0, dpToPx(4))
            }
            tabsContainer.addView(btnTab, p)
        }
        // The tab list scrolls on its own so that short screens can still reach every tab below
        // the brand block.
        val tabsScrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(tabsContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Height 0 with weight 1 lets the tab list take all the sidebar height left after the
        // brand block.
        sidebar.addView(tabsScrollView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        // The sidebar has a fixed 188 dp width; the right pane added later takes the remaining
        // width through its weight.
        root.addView(sidebar, LinearLayout.LayoutParams(dpToPx(188), ViewGroup.LayoutParams.MATCH_PARENT))

        // Separator Divider
        val sideDivider = View(context).apply {
            setBackgroundColor(0xFF1F222D.toInt())
        }
        root.addView(sideDivider, LinearLayout.LayoutParams(dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT))

        // 2. Right Column (Tab Details)
        val rightPane = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF09090B.toInt())
            setPadding(dpToPx(22), dpToPx(16), dpToPx(22), dpToPx(14))
        }

        // Header of right pane
        val headerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dpToPx(10))
        }

        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // This starting header text is replaced by selectTab(0) at the end of init, so it only
        // shows until that call.
        tabTitleTv = TextView(context).apply {
            text = "GRAPHICS"
            textSize = 14f
            setTextColor(0xFFF8FAFC.toInt())
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
        }
        tabSubtitleTv = TextView(context).apply {
            text = "Configure renderer, resolution, aspect ratio and framerate"
            textSize = 10.5f
            setTextColor(0xFF94A3B8.toInt())
        }
        titleContainer.addView(tabTitleTv)
        titleContainer.addView(tabSubtitleTv)

        // A plain TextView made clickable and focusable serves as the close control.
        val btnCloseCross = TextView(context).apply {
            text = "✕"
            textSize = 15f
            setTextColor(0xFFE2E8F0.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF15161D.toInt())
                setStroke(dpToPx(1), 0xFF2A2D39.toInt())
                cornerRadius = dpToPx(16f)
            }
            isClickable = true
            isFocusable = true
            // Dismisses first and then tells the caller that settings may have changed, so the
            // caller can reapply them once the dialog is gone.
            setOnClickListener {
                dismiss()
                onSettingsChanged?.invoke()
            }
        }
        // Width 0 with weight 1 lets the title block absorb spare width, pushing the close control
        // to the right edge of the title row.
        titleRow.addView(titleContainer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val closeParams = LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)).apply {
            setMargins(dpToPx(8), 0, 0, 0)
        }
        titleRow.addView(btnCloseCross, closeParams)

        headerLayout.addView(titleRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val divider = View(context).apply {
            setBackgroundColor(0xFF1F222D.toInt())
        }
        val dividerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
            setMargins(0, dpToPx(10), 0, 0)
        }
        headerLayout.addView(divider, dividerParams)
        rightPane.addView(headerLayout)

        // Tab scrollable content
        val scrollContent = ScrollView(context).apply {
            isVerticalScrollBarEnabled = true
        }
        contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpToPx(4), dpToPx(4), dpToPx(12))
        }
        scrollContent.addView(contentContainer)
        // Height 0 with weight 1 makes the scrolling content fill the pane below the header.
        rightPane.addView(scrollContent, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))

        root.addView(rightPane, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        ))

        // Content is set before selectTab(0), so the first tab is built into a view tree already
        // attached to the dialog.
        setContentView(root)
        // Opens on the graphics tab and builds its rows, which also replaces the placeholder
        // header text.
        selectTab(0)
    }

    /**
     * Hides the status and navigation bars and lets the window draw edge to edge. It uses the
     * insets controller on API 30 and later and the older system UI flags below that, and it
     * returns early if the dialog has no window.
     */
    private fun applyFullscreenWindow() {
        val w = window ?: return
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = w.attributes
            // From API 28 the window may extend into the display cutout along the short edges.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            w.attributes = attrs
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Stops the framework from fitting content inside the system bars, so the layout can
            // sit where the hidden bars would be.
            w.setDecorFitsSystemWindows(false)
            w.decorView?.run {
                val insetsController = w.insetsController
                if (insetsController != null) {
                    insetsController.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                    // Bars hidden here come back only briefly when the user swipes in from an
                    // edge.
                    insetsController.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            // Pre-API-30 path: immersive sticky together with the layout flags keeps content full
            // screen while the bars stay hidden.
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Applies the full-screen window setup each time the dialog starts showing.
     */
    override fun onStart() {
        super.onStart()
        applyFullscreenWindow()
    }

    /**
     * Reapplied whenever the dialog regains focus, so the bars hidden by applyFullscreenWindow are
     * hidden again after something else has held focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyFullscreenWindow()
    }

    /**
     * Public hook for the owner to redraw the current tab with fresh data from settings,
     * SaveManager and NativeBridge. The header and the tab button styling are left as they are.
     */
    fun refreshActiveTab() {
        buildTabContent()
    }

    /**
     * Records the new tab and restyles every tab button so only the selected one carries the
     * outlined active background and bold text. It then sets the header for that tab and rebuilds
     * the content pane.
     */
    private fun selectTab(idx: Int) {
        activeTab = idx
        tabButtons.forEachIndexed { i, b ->
            if (i == activeTab) {
                val activeBg = GradientDrawable().apply {
                    setColor(0xFF1A1214.toInt())
                    setStroke(dpToPx(1), 0xFFD4AF37.toInt())
                    cornerRadius = dpToPx(6f)
                }
                b.background = activeBg
                b.setTextColor(0xFFD4AF37.toInt())
                b.typeface = Typeface.DEFAULT_BOLD
            } else {
                // Inactive buttons have their drawable replaced by a transparent color, which
                // undoes any earlier active style.
                b.setBackgroundColor(Color.TRANSPARENT)
                b.setTextColor(0xFF94A3B8.toInt())
                b.typeface = Typeface.DEFAULT
            }
        }

        // Indices outside 0..4 leave the header unchanged; each branch must stay in step with the
        // order of tabsList.
        when (activeTab) {
            0 -> {
                tabTitleTv.text = "GRAPHICS"
                tabSubtitleTv.text = "Renderer, internal resolution, aspect ratio, framerate"
            }
            1 -> {
                tabTitleTv.text = "CONTROLS"
                tabSubtitleTv.text = "Gamepad routing, stick behaviors, dodge modes, HUD & button mapping"
            }
            2 -> {
                tabTitleTv.text = "SOUND"
                tabSubtitleTv.text = "AAudio scheduling, hardware buffer sizing & real-time master volume"
            }
            3 -> {
                tabTitleTv.text = "SAVES"
                tabSubtitleTv.text = "Export raw Mcd001.ps2 / ZIP snapshots, import saves & instant restore"
            }
            4 -> {
                tabTitleTv.text = "LOGS"
                tabSubtitleTv.text = "Real-time engine diagnostics, performance telemetry & spike logs"
            }
        }
        // The rebuild comes after the header update, so the pane content always matches activeTab.
        buildTabContent()
    }

    /**
     * Discards every view in the pane and recreates the rows for activeTab, so each rebuild reads
     * fresh values from settings and the native side. The listeners of the old rows are dropped
     * along with their views.
     */
    private fun buildTabContent() {
        contentContainer.removeAllViews()
        when (activeTab) {
            0 -> buildGraphicsTab()
            1 -> buildControlsTab()
            2 -> buildSoundTab()
            3 -> buildSavesTab()
            4 -> buildLogsTab()
        }
    }

    /**
     * Builds the renderer, resolution, download mode, aspect ratio and frame rate rows. Every
     * choice is stored in settings. Resolution, download mode and frame rate are also sent to
     * NativeBridge when the dialog is opened mid-game.
     */
    private fun buildGraphicsTab() {
        addSectionHeader("GPU RENDERING ENGINE")
        addNote("Applied: Renderer (Vulkan / OpenGL ES, with a fallback), Internal Resolution, Aspect Ratio, Hardware Download Mode. HUD layout is not applied yet.")
        // The renderer can only be changed from the main menu: mid-game the spinner is disabled
        // and its callback never runs.
        addSpinnerRow(
            if (isMidGame) "Graphics Renderer (Set in Main Menu)" else "Graphics Renderer",
            listOf(
                "Vulkan (PCSX2-GS - High Performance Default)",
                "OpenGL ES (Safe Compatibility - Qualcomm & Mali)"
            ),
            settings.rendererIdx,
            enabled = !isMidGame
        ) { settings.rendererIdx = it }

        // List positions run 0..4 while resolutionIdx is stored one higher, so the displayed
        // position is resolutionIdx minus resOffset.
        val resOptions = listOf(
            "0.75x (Performance Boost - Mali / Adreno Mid-Range)",
            "1.0x (Native PS2 512x448 - Authentic Console Default)",
            "2.0x (1024x896 2x HD - Flagship Balanced)",
            "3.0x (1536x1344 3x FHD+)",
            "4.0x (2048x1792 4x QHD)"
        )
        val resOffset = 1
        // resolutionIdx 0 is not offered by this list -- fold a saved 0 onto "1.0x".
        if (settings.resolutionIdx == 0) settings.resolutionIdx = 1
        // Worked cases: a stored 3 gives position 2, the third entry. A stored 0 was first
        // rewritten to 1 above and shows position 0. A stored value above 5 is clamped to position
        // 4 for display only, without being written back.
        val selectedResPos = (settings.resolutionIdx - resOffset).coerceIn(0, resOptions.size - 1)
        // The callback reverses the offset, so picking position 4 stores 5.
        addSpinnerRow("Internal Resolution", resOptions, selectedResPos) { pos ->
            val actualIdx = pos + resOffset
            settings.resolutionIdx = actualIdx
            // Only mid-game is the new scale pushed to the engine at once; otherwise it is just
            // saved for the next start.
            if (isMidGame) NativeBridge.setResolutionScale(actualIdx)
        }

        addSpinnerRow(
            "Hardware Download Mode (GPU read-backs)",
            listOf(
                "Enabled (Exact - Slowest, Default)",
                "Enabled + Force Full (Exact, no partial reads)",
                "No Read-backs (Faster - some effects may go missing)",
                "Unsynchronized (Fast, effects may lag a frame)",
                "Disabled (Fastest - effects can be wrong)"
            ),
            settings.downloadModeIdx
        ) {
            settings.downloadModeIdx = it
            // The list position itself is the stored value, and mid-game that same index goes to
            // the engine immediately.
            if (isMidGame) NativeBridge.setDownloadMode(it)
        }

        // Disabled mid-game like the renderer; from the main menu it stores the chosen list
        // position as aspectIdx.
        addSpinnerRow(
            if (isMidGame) "Aspect Ratio (Set in Main Menu)" else "Aspect Ratio",
            listOf("16:9 Widescreen (Native FOV)", "4:3 Original (Pillarboxed)", "Full Screen (Device Aspect - Edge-to-Edge - Default)"),
            settings.aspectIdx,
            enabled = !isMidGame
        ) {
            settings.aspectIdx = it
            if (isMidGame) NativeBridge.setAspectRatio(it)
        }

        // Stored as 0 for 30 FPS and 1 for 60 FPS, and sent to the engine at once when mid-game.
        addSpinnerRow(
            "Target Frame Rate (the game's own timing is kept)",
            listOf("30 FPS (potato phones: the game may run slower)", "60 FPS (the PS2's rate)"),
            settings.fpsIdx
        ) {
            settings.fpsIdx = it
            if (isMidGame) NativeBridge.setFpsMode(it)
        }
    }

    /**
     * Builds the input rows and the vibration rows. Most rows only update settings, while the
     * vibration rows also call onSettingsChanged at once so the caller can apply them while the
     * dialog is still open.
     */
    private fun buildControlsTab() {
        addSectionHeader("CONTROLLER & INPUT ROUTING")
        addSpinnerRow("Controller Mode", listOf("Auto-Detect (Touch + Gamepad)", "Touchscreen Only", "Physical Gamepad Only"),
            settings.controllerMode) { settings.controllerMode = it }

        addSwitchRow("Auto-Hide Touch Controls", "Hides on-screen virtual buttons when a Bluetooth/USB controller is connected.",
            settings.autoHideTouchOnGamepad) { settings.autoHideTouchOnGamepad = it }

        addSwitchRow("Sticky Left Stick (Walk/Run)", "Left analog stick holds direction when released near the outer edge.",
            settings.leftStickSticky) { settings.leftStickSticky = it }

        addSwitchRow("Sticky Right Stick (Dodge/Weave)", "Right stick springs smoothly to center after quick dodge gestures.",
            settings.rightStickSticky) { settings.rightStickSticky = it }

        addSpinnerRow("Dodge Input Style", listOf("Right Analog Stick (Default)", "Screen Swipe Gestures", "Dedicated Dodge D-Pad Buttons"),
            settings.dodgeMode) { settings.dodgeMode = it }

        // Opacity is stored as a fraction and shown as a truncated whole percent: 0.35 shows 35,
        // and 0.359 also shows 35. The slider writes 35 back as 0.35, and its range stops at 10
        // percent.
        addSliderRow("On-Screen Controls Opacity", (settings.touchControlsOpacity * 100f).toInt(), 10, 100, "%") {
            settings.touchControlsOpacity = it / 100f
        }

        addSpinnerRow(
            "FPS & Performance HUD",
            listOf("Compact (FPS & Frame Time)", "Detailed Debug (Frame Times Graph + Pacing)", "Hidden (Clean Screen)"),
            settings.fpsOverlayMode
        ) { settings.fpsOverlayMode = it }

        addSectionHeader("VIBRATIONS")

        // Build vibration sub-options container
        val vibSubOptionsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Starts hidden when vibration is off, matching the stored master switch.
            visibility = if (settings.vibrationEnabled) View.VISIBLE else View.GONE
        }

        // The master switch row is added before the container, so it sits above the detail rows.
        addSwitchRow("Enable Vibrations", "Master toggle for all vibration and haptic feedback.",
            settings.vibrationEnabled) {
            settings.vibrationEnabled = it
            // Toggles visibility directly; the detail rows keep their stored values while hidden.
            vibSubOptionsContainer.visibility = if (it) View.VISIBLE else View.GONE
            onSettingsChanged?.invoke()
        }

        // The container is attached to the pane before its rows are created; those rows go into it
        // through targetContainer rather than into the pane.
        contentContainer.addView(vibSubOptionsContainer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        addSwitchRow("Touch Vibrations", "Very soft pulse when pressing menu debug boxes or UI buttons (gameplay buttons & sliding stay silent).",
            settings.touchVibrationEnabled, targetContainer = vibSubOptionsContainer) {
            settings.touchVibrationEnabled = it
            onSettingsChanged?.invoke()
        }

        addSwitchRow("In-Game Vibration", "Gentle mobile-tuned rumble synced to PS2 combat & world events.",
            settings.inGameVibrationEnabled, targetContainer = vibSubOptionsContainer) {
            settings.inGameVibrationEnabled = it
            onSettingsChanged?.invoke()
        }

        // Stored as a whole percent, unlike opacity and the volumes, which are stored as
        // fractions.
        addSliderRow("Vibration Strength", settings.vibrationStrength, 10, 100, "%", targetContainer = vibSubOptionsContainer) {
            settings.vibrationStrength = it
            onSettingsChanged?.invoke()
        }

        // The reposition button appears only mid-game and only when the caller supplied a handler.
        if (isMidGame && onEditControlsRequested != null) {
            val btnEdit = Button(context).apply {
                text = "✏ REPOSITION ON-SCREEN BUTTONS"
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFFDE047.toInt())
                setBackgroundResource(R.drawable.btn_up_primary)
                setOnClickListener {
                    // Closes the dialog first, then hands control to the caller's on-screen button
                    // editor.
                    dismiss()
                    onEditControlsRequested.invoke()
                }
            }
            val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(42)).apply {
                setMargins(0, dpToPx(12), 0, 0)
            }
            contentContainer.addView(btnEdit, p)
        }
    }

    /**
     * Builds the menu sound toggle, four volume sliders and two audio latency spinners. Mid-game,
     * a volume change sends all four current volumes to NativeBridge and a latency change sends
     * both current indices. Every call therefore carries the full set, not just the value that
     * changed.
     */
    private fun buildSoundTab() {
        addSectionHeader("MENU SOUND")
        addSwitchRow(
            "Menu Sound Effects",
            "Soft blips for menu navigation, select and back. Does not affect game audio.",
            settings.menuSoundEnabled
        ) {
            settings.menuSoundEnabled = it
            // The choice is saved twice: once in settings and once through MenuSound with the
            // dialog's context.
            MenuSound.persistEnabled(context, it)
            // A click plays only when sounds are turned on, as immediate feedback; turning them
            // off stays silent.
            if (it) MenuSound.play(context, "click")
        }

        addSectionHeader("SEPARATED AUDIO CHANNELS & MASTER VOLUME")
        addNote("Applied: Master volume. Background music, effects and voices cannot be told apart in the mixed sound the runtime produces, so those three sliders do not change anything yet.")
        // Master volume is written as the same fraction into both masterVolume and audioVolume, so
        // the two always match after a change here; 80 percent becomes 0.8 in each.
        addSliderRow("Master Volume", (settings.masterVolume * 100f).toInt(), 0, 100, "%") {
            val vol = it / 100f
            settings.masterVolume = vol
            settings.audioVolume = vol
            // The other three volumes are read from settings at call time, so the engine receives
            // the latest stored value for all four.
            if (isMidGame) NativeBridge.setAudioChannelVolumes(vol, settings.bgmVolume, settings.sfxVolume, settings.voiceVolume)
        }
        addSliderRow("BGM & Music Volume", (settings.bgmVolume * 100f).toInt(), 0, 100, "%") {
            settings.bgmVolume = it / 100f
            // Each channel slider stores its own fraction first and then sends the full set,
            // including the value just written.
            if (isMidGame) NativeBridge.setAudioChannelVolumes(settings.masterVolume, settings.bgmVolume, settings.sfxVolume, settings.voiceVolume)
        }
        addSliderRow("Sound Effects (SFX) Volume", (settings.sfxVolume * 100f).toInt(), 0, 100, "%") {
            settings.sfxVolume = it / 100f
            if (isMidGame) NativeBridge.setAudioChannelVolumes(settings.masterVolume, settings.bgmVolume, settings.sfxVolume, settings.voiceVolume)
        }
        addSliderRow("Character Voice Volume", (settings.voiceVolume * 100f).toInt(), 0, 100, "%") {
            settings.voiceVolume = it / 100f
            if (isMidGame) NativeBridge.setAudioChannelVolumes(settings.masterVolume, settings.bgmVolume, settings.sfxVolume, settings.voiceVolume)
        }

        addSectionHeader("AUDIO LATENCY & SPU2 SCHEDULING")
        addNote("Not applied yet: the sound goes out at the emulator's own pace (48 kHz, the device's low-latency stream). These two settings are remembered but change nothing.")
        addSpinnerRow("Audio Scheduling",
            listOf("Real-time (Lowest Latency - High-End Chips)", "Balanced (Zero Crackle - Recommended)", "Safe Headroom Buffer (Helio G35 / Low-End Cores)"),
            settings.audioSchedulingIdx) {
            settings.audioSchedulingIdx = it
            // Both latency settings travel together: the newly chosen scheduling index plus the
            // stored buffer index.
            if (isMidGame) NativeBridge.setAudioConfig(it, settings.audioBufferSizeIdx)
        }

        addSpinnerRow("Audio Stream Buffer Size",
            listOf("1024 frames (~21.3 ms)", "2048 frames (~42.6 ms - Glitch-Free Default)", "4096 frames (~85.3 ms - Maximum Underrun Protection)"),
            settings.audioBufferSizeIdx) {
            settings.audioBufferSizeIdx = it
            // Mirror of the scheduling call: the stored scheduling index plus the newly chosen
            // buffer index.
            if (isMidGame) NativeBridge.setAudioConfig(settings.audioSchedulingIdx, it)
        }
    }

    /**
     * Builds the save state slot picker, a status card for the selected slot, save and load
     * buttons, the memory card status, export and import actions, and one row per local backup.
     * Actions that change slots or files end by rebuilding this tab so the cards show fresh data.
     */
    private fun buildSavesTab() {
        addSectionHeader("INSTANT SAVE STATES (ZERO PERFORMANCE LOSS)")
        // Save states are looked up in the app's external files folder when one is available,
        // otherwise in an internal savestates folder. The same path is passed to NativeBridge to
        // read slot info.
        val stateDir = context.getExternalFilesDir("savestates")?.absolutePath ?: File(context.filesDir, "savestates").absolutePath
        // Read once per build; choosing a slot writes the setting and rebuilds, so every label
        // below uses the new number.
        val activeSlot = settings.activeSaveStateSlot

        // 1. Slot Selection Buttons (1 to 5)
        val slotButtonsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(4), 0, dpToPx(6))
        }
        // Five slots numbered 1 to 5; the active one gets a thicker outline and different colors.
        for (slot in 1..5) {
            val btnSlot = Button(context).apply {
                text = "SLOT $slot"
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                val isActive = (slot == activeSlot)
                background = GradientDrawable().apply {
                    setColor(if (isActive) 0xFF4D331E.toInt() else 0xFF2A1C12.toInt())
                    setStroke(if (isActive) dpToPx(2) else dpToPx(1), if (isActive) 0xFFF59E0B.toInt() else 0xFF472F1D.toInt())
                    cornerRadius = dpToPx(6f)
                }
                setTextColor(if (isActive) 0xFFF59E0B.toInt() else 0xFFA89682.toInt())
                // The rebuild redraws the slot row and the status card for the newly chosen slot.
                setOnClickListener {
                    settings.activeSaveStateSlot = slot
                    buildTabContent()
                }
            }
            val p = LinearLayout.LayoutParams(0, dpToPx(36), 1f).apply {
                // Only slots after the first get a left margin, giving 4 dp between buttons and
                // none at the row edges.
                setMargins(if (slot > 1) dpToPx(4) else 0, 0, 0, 0)
            }
            slotButtonsRow.addView(btnSlot, p)
        }
        contentContainer.addView(slotButtonsRow)

        // 2. Active Slot Status Card
        val slotInfoRaw = NativeBridge.getStateInfo(activeSlot, stateDir)
        val hasInfo = !slotInfoRaw.isNullOrEmpty()

        val stateCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_up)
            setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
        }
        val tvStateTitle = TextView(context).apply {
            text = if (hasInfo) "✔ SLOT $activeSlot: ACTIVE SAVE STATE" else "⚪ SLOT $activeSlot: EMPTY"
            textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (hasInfo) 0xFF4ADE80.toInt() else 0xFFA89682.toInt())
        }
        val tvStateDetails = TextView(context).apply {
            if (hasInfo) {
                // The info string is read as pipe-separated fields: time in milliseconds, then
                // location, then HP. For 0|Stage 2-3|80 the card shows location Stage 2-3 and HP
                // 80%. Missing fields fall back to Stage 1-1 and 100, and a non-numeric time
                // becomes 0.
                val parts = slotInfoRaw!!.split("|")
                val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
                val loc = parts.getOrNull(1) ?: "Stage 1-1"
                val hp = parts.getOrNull(2) ?: "100"
                val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(ts))
                text = "Location: $loc • Gene HP: $hp%\nTimestamp: $dateStr\nStorage: state_slot_$activeSlot.ghstate (~36 MB)"
            } else {
                text = "No save state stored in Slot $activeSlot.\nUse 'SAVE TO SLOT $activeSlot' or press Select + L1 in-game."
            }
            textSize = 11f
            setTextColor(0xFFCBD5E1.toInt())
            setPadding(0, dpToPx(4), 0, 0)
        }
        stateCard.addView(tvStateTitle)
        stateCard.addView(tvStateDetails)
        contentContainer.addView(stateCard)

        // 3. Save State & Load State Action Buttons
        val stateActionsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(8), 0, dpToPx(10))
        }
        val btnSaveState = Button(context).apply {
            text = "⚡ SAVE TO SLOT $activeSlot"
            textSize = 11.5f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.btn_up_primary)
            setTextColor(Color.WHITE)
            // Shows a progress message at once and asks the caller to save. 200 ms later it
            // rebuilds the tab to read the slot again, but only if the saves tab is still active.
            setOnClickListener {
                tvStateTitle.text = "⏳ SAVING SLOT $activeSlot..."
                tvStateDetails.text = "Capturing RDRAM, VRAM & EE hardware state..."
                onSaveStateRequested?.invoke(activeSlot)
                // Re-render slightly delayed to reflect updated file details
                postDelayed({
                    if (activeTab == 3) buildTabContent()
                }, 200)
            }
        }
        val btnLoadState = Button(context).apply {
            text = "⚡ LOAD SLOT $activeSlot"
            textSize = 11.5f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(0xFFFDE047.toInt())
            // Loading is enabled only when the slot reported state info; the lowered alpha marks
            // the disabled state.
            isEnabled = hasInfo
            alpha = if (isEnabled) 1f else 0.45f
            setOnClickListener {
                onLoadStateRequested?.invoke(activeSlot)
            }
        }
        val saveParams = LinearLayout.LayoutParams(0, dpToPx(42), 1f).apply { setMargins(0, 0, dpToPx(6), 0) }
        val loadParams = LinearLayout.LayoutParams(0, dpToPx(42), 1f).apply { setMargins(dpToPx(6), 0, 0, 0) }
        stateActionsRow.addView(btnSaveState, saveParams)
        stateActionsRow.addView(btnLoadState, loadParams)
        contentContainer.addView(stateActionsRow)

        addSectionHeader("PS2 MEMORY CARD STATUS")

        // A null result from SaveManager is shown as no save found; otherwise the card shows its
        // folder, format, size and modification time.
        val saveInfo = SaveManager.getActiveSaveInfo(context)
        val statusCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_up)
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        }
        val tvStatus = TextView(context).apply {
            text = if (saveInfo != null) "✔ ACTIVE SAVE DETECTED" else "⚠ NO SAVE DATA FOUND YET"
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (saveInfo != null) 0xFF4ADE80.toInt() else 0xFFF59E0B.toInt())
        }
        val tvDetails = TextView(context).apply {
            text = if (saveInfo != null) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val dateStr = sdf.format(Date(saveInfo.lastModified))
                // Size is shown in whole kilobytes, truncated: 10,752 bytes gives 10 KB.
                val kb = (saveInfo.totalBytes / 1024.0).toInt()
                val format = if (saveInfo.isRawMemoryCard) "Raw 8MB Memory Card (.ps2)" else "Up Folder Save"
                "Save: ${saveInfo.folderName} ($format)\nSize: $kb KB (${saveInfo.fileCount} file(s)) • Modified: $dateStr"
            } else {
                "No Up save detected (Mcd001.ps2).\nSave at any in-game save prompt (Memory Card Slot 1)."
            }
            textSize = 11f
            setTextColor(0xFFCBD5E1.toInt())
            setPadding(0, dpToPx(4), 0, 0)
        }
        statusCard.addView(tvStatus)
        statusCard.addView(tvDetails)
        contentContainer.addView(statusCard)

        addSectionHeader("SAVE ACTIONS (EXPORT & IMPORT)")

        val btnRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(4), 0, dpToPx(10))
        }
        val btnExport = Button(context).apply {
            text = "💾 EXPORT SAVE"
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.btn_up_primary)
            setTextColor(Color.WHITE)
            setOnClickListener {
                // The pair is (success, text). On success the text is the exported file's path,
                // which is shared and then shown in the backup list after the rebuild. On failure
                // the text is the message shown to the user.
                val (ok, result) = SaveManager.exportSaveToZip(context)
                if (ok) {
                    val file = File(result)
                    Toast.makeText(context, "Exported: ${file.name}\nCopied to Downloads/GodHand_Saves!", Toast.LENGTH_LONG).show()
                    SaveManager.shareSaveZip(context, file)
                    buildTabContent()
                } else {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show()
                }
            }
        }
        val btnImport = Button(context).apply {
            text = "📂 IMPORT SAVE"
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(0xFFFDE047.toInt())
            setOnClickListener {
                // Without an import handler the button only shows a toast pointing to the main
                // menu.
                if (onImportSaveRequested != null) {
                    onImportSaveRequested.invoke()
                } else {
                    Toast.makeText(context, "Save import is available via the Main Menu settings.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        val exportParams = LinearLayout.LayoutParams(0, dpToPx(42), 1f).apply { setMargins(0, 0, dpToPx(4), 0) }
        val importParams = LinearLayout.LayoutParams(0, dpToPx(42), 1f).apply { setMargins(dpToPx(4), 0, 0, 0) }
        btnRow.addView(btnExport, exportParams)
        btnRow.addView(btnImport, importParams)
        contentContainer.addView(btnRow)

        addSectionHeader("LOCAL SAVE SNAPSHOTS (INSTANT RESTORE)")

        // One card is built per backup file returned by SaveManager, in the order it returns them;
        // an empty list shows a hint instead.
        val backups = SaveManager.listLocalBackups(context)
        if (backups.isEmpty()) {
            val emptyTv = TextView(context).apply {
                text = "No backup archives created yet.\nTap 'EXPORT SAVE' above to create an instant backup snapshot."
                textSize = 11f
                setTextColor(0xFF94A3B8.toInt())
                setPadding(0, dpToPx(4), 0, dpToPx(8))
            }
            contentContainer.addView(emptyTv)
        } else {
            backups.forEach { bk ->
                val itemRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundResource(R.drawable.card_up)
                    setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
                }

                val infoCol = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                }
                val nameTv = TextView(context).apply {
                    text = bk.name
                    textSize = 11.5f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(0xFFF8FAFC.toInt())
                }
                val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(bk.lastModified()))
                // Integer division truncates: a 1,536-byte file shows as 1 KB, and anything under
                // 1,024 bytes shows as 0 KB.
                val sizeStr = (bk.length() / 1024).toString() + " KB"
                val subTv = TextView(context).apply {
                    text = "$dateStr • $sizeStr"
                    textSize = 10f
                    setTextColor(0xFF94A3B8.toInt())
                }
                infoCol.addView(nameTv)
                infoCol.addView(subTv)

                val btnRestore = Button(context).apply {
                    text = "RESTORE"
                    textSize = 10.5f
                    setBackgroundResource(R.drawable.btn_up_secondary)
                    setTextColor(0xFFF59E0B.toInt())
                    setOnClickListener {
                        // SaveManager's message is shown either way, but the tab is rebuilt only
                        // on success so the status card reflects the restored save.
                        val (ok, msg) = SaveManager.restoreBackup(context, bk)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        if (ok) buildTabContent()
                    }
                }
                val btnShare = Button(context).apply {
                    text = "SHARE"
                    textSize = 10.5f
                    setBackgroundResource(R.drawable.btn_up_secondary)
                    setTextColor(0xFFCBD5E1.toInt())
                    setOnClickListener {
                        // Hands the existing backup file to SaveManager for sharing; no rebuild is
                        // needed because nothing on this tab changes.
                        SaveManager.shareSaveZip(context, bk)
                    }
                }

                itemRow.addView(infoCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val rParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34)).apply {
                    setMargins(dpToPx(4), 0, dpToPx(4), 0)
                }
                itemRow.addView(btnRestore, rParams)
                itemRow.addView(btnShare, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34)))

                val cardParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, dpToPx(6)) }
                contentContainer.addView(itemRow, cardParams)
            }
        }
    }

    /**
     * Builds the spike logger toggle, four action buttons and a log viewer that scrolls both ways.
     * The viewer is filled from the session spike log on build and on refresh. The OS logcat
     * button replaces its text with a filtered device log read on a worker thread.
     */
    private fun buildLogsTab() {
        addSectionHeader("FREEZE DETECTOR & ENGINE LOGS")

        var spikeLoggingOn = settings.perfSpikeLoggingEnabled
        addSwitchRow("Automatic Freeze & Frame Drop Logger", "Zero-overhead telemetry. Captures hardware state on engine freezes (>=100ms) or stutter.",
            spikeLoggingOn) { enabled ->
            spikeLoggingOn = enabled
            // The toggle is stored and also sent to NativeBridge immediately, whether or not a
            // game is running.
            settings.perfSpikeLoggingEnabled = enabled
            NativeBridge.setSpikeLoggingEnabled(enabled)
            val msg = if (enabled) "Freeze & Spike detector ENABLED" else "Spike detector DISABLED (0 overhead)"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }

        // Shared by all four buttons: refresh and clear write to it, copy reads from it, and the
        // logcat reader posts into it.
        val logView = TextView(context).apply {
            setTextColor(0xFFA89682.toInt())
            textSize = 9.5f
            typeface = Typeface.MONOSPACE
            setBackgroundColor(0xFF100A06.toInt())
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        // Actions row (Refresh, Copy Clipboard, Clear, OS logcat)
        val controlRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(4), 0, dpToPx(6))
        }

        val btnRefresh = Button(context).apply {
            text = "🔄 REFRESH"
            textSize = 10.5f
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(0xFFFDE047.toInt())
            setOnClickListener { fetchSessionLogs(logView) }
        }

        val btnCopy = Button(context).apply {
            text = "📋 COPY"
            textSize = 10.5f
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Copies whatever the viewer shows at that moment, which may be the session log,
                // the logcat result or a status line.
                val clip = ClipData.newPlainText("GodHandLogs", logView.text)
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
                Toast.makeText(context, "Logs copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }

        val btnClear = Button(context).apply {
            text = "🗑 CLEAR"
            textSize = 10.5f
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(0xFFCBD5E1.toInt())
            setOnClickListener {
                // Clears the native session log first, then shows a marker line without querying
                // NativeBridge again.
                NativeBridge.clearSessionSpikeLog()
                logView.text = "[SESSION SPIKE LOG CLEARED]"
                Toast.makeText(context, "Session log cleared", Toast.LENGTH_SHORT).show()
            }
        }

        val btnSysLogcat = Button(context).apply {
            text = "📥 OS LOGCAT"
            textSize = 10.5f
            setBackgroundResource(R.drawable.btn_up_secondary)
            setTextColor(0xFF38BDF8.toInt())
            setOnClickListener {
                // Placeholder shown on the UI thread until the worker posts its result.
                logView.text = "Reading OS logcat in background..."
                // Reading logcat blocks, so it runs on a new thread. The result comes back through
                // logView.post because views may only be changed on the main thread.
                Thread {
                    var process: Process? = null
                    try {
                        // logcat -d dumps the current buffer and exits, so the read loop ends when
                        // the stream does.
                        process = Runtime.getRuntime().exec("logcat -d")
                        val reader = BufferedReader(InputStreamReader(process.inputStream))
                        val sb = StringBuilder()
                        var line: String?
                        val tags = listOf("pcsx2", "GodHand", "ps2", "up_android", "vulkan", "recomp", "DEBUG", "AndroidRuntime", "fatal")
                        // Keeps only lines that contain any of the tags, ignoring case; a line
                        // containing VULKAN matches the vulkan tag.
                        while (reader.readLine().also { line = it } != null) {
                            val l = line ?: continue
                            if (tags.any { l.contains(it, ignoreCase = true) }) {
                                sb.append(l).append("\n")
                            }
                        }
                        // Called only after the output has been drained; waiting first could stall
                        // if the process filled its output pipe.
                        process.waitFor()
                        logView.post {
                            logView.text = if (sb.isEmpty()) "[OS LOGCAT] No recent engine messages." else sb.toString()
                        }
                    } catch (e: Exception) {
                        logView.post {
                            logView.text = "[OS LOGCAT] Error: ${e.message}"
                        }
                    } finally {
                        // Also closes the reader's stream.
                        process?.destroy()
                    }
                }.start()
            }
        }

        // All four buttons share equal weight. The outer buttons get a 3 dp margin only on their
        // inner side, so the row lines up with the pane edges.
        val weight = 1f
        val lp1 = LinearLayout.LayoutParams(0, dpToPx(34), weight).apply { setMargins(0, 0, dpToPx(3), 0) }
        val lp2 = LinearLayout.LayoutParams(0, dpToPx(34), weight).apply { setMargins(dpToPx(3), 0, dpToPx(3), 0) }
        val lp3 = LinearLayout.LayoutParams(0, dpToPx(34), weight).apply { setMargins(dpToPx(3), 0, dpToPx(3), 0) }
        val lp4 = LinearLayout.LayoutParams(0, dpToPx(34), weight).apply { setMargins(dpToPx(3), 0, 0, 0) }

        controlRow.addView(btnRefresh, lp1)
        controlRow.addView(btnCopy, lp2)
        controlRow.addView(btnClear, lp3)
        controlRow.addView(btnSysLogcat, lp4)
        contentContainer.addView(controlRow)

        // Embedded vertical & horizontal scroll view
        val logScroll = ScrollView(context).apply {
            // Nested scrolling lets this inner viewer scroll inside the outer tab ScrollView.
            isNestedScrollingEnabled = true
            // Keep the outer scroll view from taking over drags inside the log
            setOnTouchListener { v, _ ->
                v.parent?.requestDisallowInterceptTouchEvent(true)
                // Returning false lets the ScrollView still handle the touch itself after asking
                // its parents not to intercept.
                false
            }
        }
        // Enable horizontal scrolling inside vertical ScrollView
        val hScroll = HorizontalScrollView(context).apply {
            // The horizontal scroller lets long log lines extend sideways instead of wrapping,
            // while the vertical scroller around it handles many lines.
            addView(logView)
        }
        logScroll.addView(hScroll)
        // A fixed 260 dp height keeps the viewer a bounded window within the scrolling page.
        contentContainer.addView(logScroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(260)
        ))

        // Load inline logs
        fetchSessionLogs(logView)
    }

    /**
     * Replaces the viewer text with the native session spike log, or with a fixed notice when the
     * log is null, empty or only whitespace.
     */
    private fun fetchSessionLogs(logView: TextView) {
        val logs = NativeBridge.getSessionSpikeLog()
        if (logs.isNullOrBlank()) {
            logView.text = "[SESSION SPIKE LOG]\nThe spike detector is not connected on Android yet: there is no log to show."
        } else {
            logView.text = "[SESSION FREEZE & SPIKE LOG - PERSISTENT]\n$logs"
        }
    }

    /**
     * Adds a spaced, bold heading; headings always go straight into the pane, never into a
     * sub-container.
     */
    private fun addSectionHeader(title: String) {
        val tv = TextView(context).apply {
            text = title
            textSize = 10.5f
            setTextColor(0xFF7EC8F0.toInt())
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.12f
            setPadding(0, dpToPx(12), 0, dpToPx(6))
        }
        contentContainer.addView(tv)
    }

    /**
     * Adds a small explanatory line directly below the preceding heading or row.
     */
    private fun addNote(text: String) {
        val tv = TextView(context).apply {
            this.text = text
            textSize = 9.5f
            setTextColor(0xFFFFC46B.toInt())
            setPadding(0, 0, 0, dpToPx(6))
        }
        contentContainer.addView(tv)
    }

    /**
     * Adds a card with a label and a spinner to the pane. A disabled row dims both the label and
     * the spinner and ignores selections, so onSelect only receives positions the user actually
     * picked.
     */
    private fun addSpinnerRow(label: String, options: List<String>, currentIdx: Int, enabled: Boolean = true, onSelect: (Int) -> Unit) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6))
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.card_up)
        }

        val tv = TextView(context).apply {
            text = label
            setTextColor(if (enabled) 0xFFF1F5F9.toInt() else 0xFF64748B.toInt())
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
        }

        // A Spinner reports its starting selection once after layout. The listener's flag
        // swallows that first report, so opening a tab does not write the unchanged value back.
        val spinner = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options)
            // The index is clamped for display only: a stored 7 with three options shows the third
            // option, and the stored value stays unchanged unless the user picks another entry.
            setSelection(currentIdx.coerceIn(0, options.size - 1))
            this.isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            // Disabled rows drop selections too, in case a selection event still arrives.
            onItemSelectedListener = SpinnerSelectListener(AtomicBoolean(true), enabled, onSelect)
        }

        row.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The label and spinner widths are in the ratio 1 to 1.4, which gives the spinner about 58
        // percent of the row.
        row.addView(spinner, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))

        val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, dpToPx(6))
        }
        contentContainer.addView(row, p)
    }

    /**
     * Adds a titled switch card. targetContainer lets callers place the row in a sub-container,
     * such as the vibration group, instead of the pane.
     */
    private fun addSwitchRow(title: String, subtitle: String, isChecked: Boolean, targetContainer: LinearLayout = contentContainer, onToggle: (Boolean) -> Unit) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.card_up)
        }

        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val tvTitle = TextView(context).apply {
            text = title
            setTextColor(0xFFF1F5F9.toInt())
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
        }
        val tvSub = TextView(context).apply {
            text = subtitle
            setTextColor(0xFF94A3B8.toInt())
            textSize = 10f
        }
        col.addView(tvTitle)
        col.addView(tvSub)

        val sw = Switch(context).apply {
            // The starting state is set before the listener is attached, so building the row does
            // not call onToggle.
            this.isChecked = isChecked
            setOnCheckedChangeListener { _, checked -> onToggle(checked) }
        }
        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(sw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Tapping anywhere on the card toggles the switch, which fires the same listener as
        // touching the switch itself.
        row.setOnClickListener { sw.toggle() }

        val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, dpToPx(6))
        }
        targetContainer.addView(row, p)
    }

    /**
     * Adds a titled SeekBar card. The value label and the callback work in the caller's units
     * between min and max, while the SeekBar itself runs from 0 to max minus min.
     */
    private fun addSliderRow(title: String, currentVal: Int, min: Int, max: Int, unit: String, targetContainer: LinearLayout = contentContainer, onChange: (Int) -> Unit) {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
            setBackgroundResource(R.drawable.card_up)
        }
        val labelRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val tvTitle = TextView(context).apply {
            text = title
            setTextColor(0xFFF1F5F9.toInt())
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
        }
        val tvVal = TextView(context).apply {
            text = "$currentVal$unit"
            setTextColor(0xFFF59E0B.toInt())
            textSize = 12f
            gravity = Gravity.END
        }
        labelRow.addView(tvTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        labelRow.addView(tvVal, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(labelRow)

        val bar = SeekBar(context).apply {
            // Offset mapping: for min 10 and max 100 the bar runs from 0 to 90, and a stored 35
            // sits at progress 25.
            this.max = max - min
            // Set before the listener is attached, so no onChange fires during build. A currentVal
            // outside min..max is clamped by SeekBar, while the label still shows currentVal until
            // the bar moves.
            progress = currentVal - min
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Adds min back, so progress 0 on the 10-to-100 slider reports 10. onChange
                    // runs on every progress change, during a drag as well as at its end.
                    val v = progress + min
                    tvVal.text = "$v$unit"
                    onChange(v)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        card.addView(bar)

        val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, dpToPx(6))
        }
        targetContainer.addView(card, p)
    }

    /**
     * Truncates toward zero: 13 dp at density 2.75 is 35.75 and becomes 35 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
    /**
     * The float variant keeps the fraction; it is used for corner radii.
     */
    private fun dpToPx(dp: Float): Float = context.resources.displayMetrics.density * dp
}
