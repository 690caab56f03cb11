/*
 * The on-screen pad drawn above the game surface. Buttons and two analog sticks are placed by
 * normalized position (default or the saved custom layout), drawn from CustomTouchTextureManager
 * images or as plain labelled shapes, and every change of the pressed set or a stick is sent whole
 * to NativeBridge.updatePadState, for several fingers at once. MENU, SETTINGS and the quick
 * save/load buttons call the handlers GameActivity sets. In edit mode buttons are dragged to new
 * places and exitEditMode(save = true) hands the new layout to the save callback. An FPS HUD from
 * NativeBridge.getPerformanceStats is drawn when fpsOverlayMode is 0 or 1.
 */
package org.pelrano.upandroid.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min
import org.pelrano.upandroid.HapticController
import org.pelrano.upandroid.NativeBridge
import org.pelrano.upandroid.SettingsRepository

/**
 * Hit testing, stick maths and drawing all multiply normalized positions by width and height, so
 * until the view is laid out every control collapses to the origin.
 */
class TouchControllerOverlay(context: Context) : View(context) {
    /** kind: 0 button with a pad mask, 1 left stick, 2 right stick, 3 action, 4 dodge direction. */
    private class Control(
        val id: String, val label: String, val kind: Int, val mask: Int,
        val defX: Float, val defY: Float, val radiusDp: Float
    ) {
        /**
         * x and y are fractions of the view size, from 0 to 1. They start at the defaults and are
         * overwritten by applySettings or by edit-mode drags. scale multiplies the dp radius.
         */
        var x = defX
        var y = defY
        var scale = 1f
        /**
         * pressed decides both the fallback fill colour and whether the control's bit enters the
         * mask in sendState.
         */
        var pressed = false
    }

    /**
     * List order matters because hit takes the last match where circles overlap, and ids key the
     * saved layout and the texture lookup. Kind 0 entries each carry one bit that sendState ORs
     * together, sticks carry the bit sent as a press, and kinds 3 and 4 carry 0 and never enter
     * the mask.
     */
    private val controls = listOf(
        Control("L2", "L2", 0, 256, 0.06f, 0.10f, 30f), Control("L1", "L1", 0, 1024, 0.16f, 0.10f, 30f),
        Control("R1", "R1", 0, 2048, 0.84f, 0.10f, 30f), Control("R2", "R2", 0, 512, 0.94f, 0.10f, 30f),
        Control("DPAD_UP", "▲", 0, 16, 0.12f, 0.42f, 26f), Control("DPAD_DOWN", "▼", 0, 64, 0.12f, 0.66f, 26f),
        Control("DPAD_LEFT", "◀", 0, 128, 0.06f, 0.54f, 26f), Control("DPAD_RIGHT", "▶", 0, 32, 0.18f, 0.54f, 26f),
        Control("TRIANGLE", "△", 0, 4096, 0.88f, 0.40f, 30f), Control("CIRCLE", "○", 0, 8192, 0.95f, 0.54f, 30f),
        Control("CROSS", "✕", 0, 16384, 0.88f, 0.68f, 30f), Control("SQUARE", "□", 0, 32768, 0.81f, 0.54f, 30f),
        Control("SELECT", "SELECT", 0, 1, 0.42f, 0.92f, 24f), Control("START", "START", 0, 8, 0.58f, 0.92f, 24f),
        Control("STICK_BASE", "L3", 1, 2, 0.28f, 0.78f, 60f), Control("RIGHT_STICK_BASE", "R3", 2, 4, 0.70f, 0.80f, 60f),
        Control("DODGE_UP", "⇧", 4, 0, 0.70f, 0.64f, 24f), Control("DODGE_DOWN", "⇩", 4, 0, 0.70f, 0.90f, 24f),
        Control("DODGE_LEFT", "⇦", 4, 0, 0.64f, 0.77f, 24f), Control("DODGE_RIGHT", "⇨", 4, 0, 0.76f, 0.77f, 24f),
        Control("MENU", "MENU", 3, 0, 0.36f, 0.07f, 24f), Control("SETTINGS", "SET", 3, 0, 0.44f, 0.07f, 24f),
        Control("QUICK_SAVE", "SAVE", 3, 0, 0.56f, 0.07f, 24f), Control("QUICK_LOAD", "LOAD", 3, 0, 0.64f, 0.07f, 24f)
    )

    /**
     * A control whose id has no texture is drawn as a filled circle with its label.
     */
    private val textures = CustomTouchTextureManager(context)
    private val density = resources.displayMetrics.density
    /**
     * This one paint is shared by every shape, so its colour and alpha are set again before each
     * draw.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This text paint is shared too: drawHud switches it to left alignment and restores centre
     * alignment before returning.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    /**
     * Every callback is optional. With one unset, its button still gives the haptic tap and the
     * pressed look but triggers nothing.
     */
    private var haptic: HapticController? = null
    private var onExit: (() -> Unit)? = null
    private var onSettings: (() -> Unit)? = null
    private var onQuickSave: (() -> Unit)? = null
    private var onQuickLoad: (() -> Unit)? = null
    private var onSaveEditLayout: ((Map<String, SettingsRepository.ButtonLayout>) -> Unit)? = null

    /**
     * These defaults hold until applySettings runs: opacity 0.5 gives alpha 127, dodgeMode 0 shows
     * the right stick, and fpsOverlayMode 2 hides the HUD.
     */
    private var opacity = 0.5f
    private var leftSticky = true
    private var rightSticky = true
    /**
     * dodgeMode selects right-axis input: 0 shows the right stick, 1 turns a swipe on free screen
     * into the axis, and 2 shows the four dodge buttons instead.
     */
    private var dodgeMode = 0
    private var fpsOverlayMode = 2
    private var showControls = true
    private var editMode = false
    /**
     * startEditMode snapshots x, y and scale of every control here, and exitEditMode(false) copies
     * them back.
     */
    private var editBackup = emptyMap<String, Triple<Float, Float, Float>>()

    /** Which control each pointer holds; a null value is a swipe on the free screen. */
    private val pointers = HashMap<Int, Control?>()
    /**
     * A swipe origin is recorded only in dodge mode 1. Its presence on release is what tells
     * release to return the right axis.
     */
    private val swipeStart = HashMap<Int, Pair<Float, Float>>()
    /**
     * The four axes lie between -1 and 1, each pair held within the unit circle.
     */
    private var lx = 0f
    private var ly = 0f
    private var rx = 0f
    private var ry = 0f
    /**
     * -1 can never be a real mask, because a mask is an OR of non-negative bits. So the first
     * sendState always transmits, and releaseAll skips sending while nothing has been sent yet.
     */
    private var lastSentMask = -1
    /**
     * getPerformanceStats fills both buffers. The HUD reads stats[0] and stats[1] and draws one
     * bar for each of the 64 history entries.
     */
    private val stats = FloatArray(8)
    private val history = FloatArray(64)

    fun setHapticController(controller: HapticController) { haptic = controller }
    fun setOnExitClicked(action: () -> Unit) { onExit = action }
    fun setOnSettingsClicked(action: () -> Unit) { onSettings = action }
    fun setOnQuickSaveClicked(action: () -> Unit) { onQuickSave = action }
    fun setOnQuickLoadClicked(action: () -> Unit) { onQuickLoad = action }
    fun setOnSaveEditLayout(action: (Map<String, SettingsRepository.ButtonLayout>) -> Unit) { onSaveEditLayout = action }
    fun isEditMode(): Boolean = editMode

    /**
     * A control missing from the saved layout goes back to its default position with scale 1. Held
     * buttons are not released here.
     */
    fun applySettings(settings: SettingsRepository) {
        opacity = settings.touchControlsOpacity
        leftSticky = settings.leftStickSticky
        rightSticky = settings.rightStickSticky
        dodgeMode = settings.dodgeMode
        fpsOverlayMode = settings.fpsOverlayMode
        val layout = settings.getCustomButtonLayout()
        for (c in controls) {
            val saved = layout[c.id]
            c.x = saved?.normX ?: c.defX
            c.y = saved?.normY ?: c.defY
            c.scale = saved?.scale ?: 1f
        }
        invalidate()
    }

    /**
     * Hiding releases everything and, if anything was ever sent, sends a neutral state, so a
     * button held as the pad vanishes is not left pressed in the engine.
     */
    fun setShowTouchControls(show: Boolean) {
        if (showControls == show) return
        showControls = show
        if (!show) releaseAll()
        invalidate()
    }

    /**
     * Releasing first stops the game from keeping a held input while buttons are dragged. The
     * snapshot must be taken before any drag changes the positions.
     */
    fun startEditMode() {
        releaseAll()
        editBackup = controls.associate { it.id to Triple(it.x, it.y, it.scale) }
        editMode = true
        invalidate()
    }

    /**
     * Nothing is persisted here: saving only hands normalized x, y and scale to the callback
     * owner. A second call does nothing because editMode is already false.
     */
    fun exitEditMode(save: Boolean) {
        if (!editMode) return
        editMode = false
        pointers.clear()
        if (save) {
            onSaveEditLayout?.invoke(controls.associate { it.id to SettingsRepository.ButtonLayout(it.x, it.y, it.scale) })
        } else {
            for (c in controls) editBackup[c.id]?.let { (x, y, s) -> c.x = x; c.y = y; c.scale = s }
        }
        invalidate()
    }

    /**
     * Because hit also checks this, a hidden stick or dodge button cannot be touched either.
     */
    private fun isShown(c: Control) = when (c.kind) {
        2 -> dodgeMode == 0
        4 -> dodgeMode == 2
        else -> true
    }

    /**
     * For example, 30 dp at density 2 and scale 1 gives a 60 px radius.
     */
    private fun radius(c: Control) = c.radiusDp * density * c.scale

    /**
     * The touch area is 15% wider than the drawn circle, so a 60 px radius accepts touches up to
     * 69 px from the centre.
     */
    private fun hit(px: Float, py: Float): Control? = controls.lastOrNull {
        isShown(it) && hypot(px - it.x * width, py - it.y * height) <= radius(it) * 1.15f
    }

    /**
     * When the pad is hidden outside edit mode this returns false, so touches reach the views
     * beneath. Otherwise every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!showControls && !editMode) return false
        // actionIndex only names the changing pointer for down and up events; the move branch
        // loops over all pointers itself.
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val c = hit(event.getX(index), event.getY(index))
                // Every pointer is recorded, even one with no control under it, so its up event
                // finds an entry. In edit mode the hit control becomes the one being dragged and
                // is not pressed.
                pointers[id] = c
                if (editMode) return true
                if (c == null) {
                    // In dodge modes 0 and 2 a touch on free screen is tracked with a null control
                    // and does nothing.
                    if (dodgeMode == 1) swipeStart[id] = event.getX(index) to event.getY(index)
                } else {
                    press(c, event.getX(index), event.getY(index))
                }
            }
            // Buttons ignore movement, so a finger sliding off a button keeps it pressed until
            // lift. For a swipe, 60 dp of travel means full tilt: at density 2, 60 px right gives
            // (0.5, 0) and 150 px gives (2.5, 0), which setRight clamps to (1, 0).
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                val pid = event.getPointerId(i)
                val c = pointers[pid]
                val px = event.getX(i)
                val py = event.getY(i)
                if (editMode) {
                    // The control's centre jumps to the finger, not to the finger plus the grab
                    // offset.
                    if (c != null) { c.x = (px / width).coerceIn(0f, 1f); c.y = (py / height).coerceIn(0f, 1f) }
                } else if (c != null && (c.kind == 1 || c.kind == 2)) {
                    moveStick(c, px, py)
                } else if (c == null) {
                    swipeStart[pid]?.let { (sx, sy) -> setRight((px - sx) / (60 * density), (py - sy) / (60 * density)) }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // UP and CANCEL end the gesture, so every tracked pointer is released; POINTER_UP
                // lifts only one.
                val all = event.actionMasked != MotionEvent.ACTION_POINTER_UP
                val ids = if (all) pointers.keys.toList() else listOf(id)
                for (pid in ids) {
                    val c = pointers.remove(pid)
                    // swipeStart is cleared for every lifted pointer, and whether it held an entry
                    // decides if the right axis is released.
                    if (!editMode) release(c, swipeStart.remove(pid) != null)
                }
            }
        }
        // This runs after every event, but sendState transmits only when the mask or an axis
        // changed.
        if (!editMode) sendState()
        invalidate()
        return true
    }

    /**
     * Action buttons fire on touch down, not on lift. A stick touched off centre is tilted at once
     * by that offset, and a dodge button sets the right axis to full tilt in its direction.
     */
    private fun press(c: Control, px: Float, py: Float) {
        haptic?.triggerTouchTap()
        c.pressed = true
        when (c.kind) {
            1, 2 -> moveStick(c, px, py)
            3 -> when (c.id) {
                "MENU" -> onExit?.invoke()
                "SETTINGS" -> onSettings?.invoke()
                "QUICK_SAVE" -> onQuickSave?.invoke()
                "QUICK_LOAD" -> onQuickLoad?.invoke()
            }
            4 -> when (c.id) {
                "DODGE_UP" -> setRight(0f, -1f)
                "DODGE_DOWN" -> setRight(0f, 1f)
                "DODGE_LEFT" -> setRight(-1f, 0f)
                else -> setRight(1f, 0f)
            }
        }
    }

    /**
     * The finger's offset from the centre is divided by the radius and clamped to length 1. With a
     * 60 px radius, a finger 90 px to the right gives 1.5, which clamps to 1.
     */
    private fun moveStick(c: Control, px: Float, py: Float) {
        val r = radius(c)
        var dx = (px - c.x * width) / r
        var dy = (py - c.y * height) / r
        val len = hypot(dx, dy)
        if (len > 1f) { dx /= len; dy /= len }
        if (c.kind == 1) { lx = dx; ly = dy } else setRight(dx, dy)
    }

    /**
     * Any pending spring-back is cancelled first, so a stale step cannot halve this new input.
     * Vectors longer than 1 are scaled down, so (1, 1) becomes about (0.707, 0.707).
     */
    private fun setRight(x: Float, y: Float) {
        removeCallbacks(springBack)
        val len = hypot(x, y)
        rx = if (len > 1f) x / len else x
        ry = if (len > 1f) y / len else y
    }

    /** Brings the right stick back to center in steps, for the sticky right stick. */
    private val springBack = object : Runnable {
        // Each run halves both axes. From full tilt that gives 0.5, 0.25, 0.125, 0.0625, then
        // 0.03125, which is under 0.05 and snaps to zero, so the stick is centred after five runs
        // about 16 ms apart. Every step is sent to the engine.
        override fun run() {
            rx *= 0.5f
            ry *= 0.5f
            if (hypot(rx, ry) < 0.05f) { rx = 0f; ry = 0f } else postDelayed(this, 16)
            sendState(force = true)
            invalidate()
        }
    }

    /**
     * The left stick stays where it was left only if it is sticky and tilted at least 0.9: at lx 1
     * it stays, at 0.5 it centres. A plain button only clears pressed, because its bit simply
     * drops out of the next mask.
     */
    private fun release(c: Control?, wasSwipe: Boolean) {
        if (c == null) {
            if (wasSwipe) releaseRight()
            return
        }
        c.pressed = false
        when (c.kind) {
            1 -> if (!(leftSticky && hypot(lx, ly) >= 0.9f)) { lx = 0f; ly = 0f }
            2, 4 -> releaseRight()
        }
    }

    /**
     * With rightSticky the axis glides back through springBack; otherwise it centres at once.
     */
    private fun releaseRight() {
        if (rightSticky) post(springBack) else { rx = 0f; ry = 0f }
    }

    /**
     * Clearing the pointer maps means fingers still down send their later moves and lifts to
     * nothing.
     */
    private fun releaseAll() {
        removeCallbacks(springBack)
        pointers.clear()
        swipeStart.clear()
        controls.forEach { it.pressed = false }
        lx = 0f; ly = 0f; rx = 0f; ry = 0f
        if (lastSentMask != -1) sendState(force = true)
    }

    /**
     * sendState replaces this with a new array each time, so the comparison never sees an array
     * that was changed in place.
     */
    private var lastAxes = floatArrayOf(0f, 0f, 0f, 0f)

    /**
     * Action and dodge buttons never reach the mask. For example, a touch 0.1 radius from the left
     * stick's centre adds bit 2, and dragging it out to 0.5 drops that bit. An unchanged state is
     * skipped unless forced.
     */
    private fun sendState(force: Boolean = false) {
        var mask = 0
        for (c in controls) if (c.pressed && c.kind != 3 && c.kind != 4) {
            // A stick gives L3 / R3 only while it is held near its center, as a press.
            if (c.kind == 0 || (c.kind == 1 && hypot(lx, ly) < 0.2f) || (c.kind == 2 && hypot(rx, ry) < 0.2f)) mask = mask or c.mask
        }
        val axes = floatArrayOf(lx, ly, rx, ry)
        if (!force && mask == lastSentMask && axes.contentEquals(lastAxes)) return
        lastSentMask = mask
        lastAxes = axes
        NativeBridge.updatePadState(mask, lx, ly, rx, ry)
    }

    /**
     * Edit mode draws at full alpha so the layout can be seen clearly. The HUD is drawn whenever
     * fpsOverlayMode is not 2, even while the controls are hidden.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showControls || editMode) {
            val alpha = if (editMode) 255 else (opacity * 255).toInt()
            for (c in controls) if (isShown(c)) drawControl(canvas, c, alpha)
        }
        if (fpsOverlayMode != 2) drawHud(canvas)
        if (editMode) {
            text.textSize = 16 * density
            text.alpha = 255
            canvas.drawText("EDIT MODE: drag buttons, press BACK to save", width / 2f, height / 2f, text)
        }
    }

    /**
     * A texture is stretched over the square of side 2r. The knob sits at centre plus axis times
     * r, so at full tilt its centre is on the rim. Setting a paint colour also resets its alpha,
     * which is why alpha is applied again after each colour.
     */
    private fun drawControl(canvas: Canvas, c: Control, alpha: Int) {
        val cx = c.x * width
        val cy = c.y * height
        val r = radius(c)
        val texture = textures.getTexture(c.id)
        fill.alpha = alpha
        if (texture != null) {
            canvas.drawBitmap(texture, null, RectF(cx - r, cy - r, cx + r, cy + r), fill)
        } else {
            fill.color = if (c.pressed) 0xFFF59E0B.toInt() else 0xFF334155.toInt()
            fill.alpha = alpha
            canvas.drawCircle(cx, cy, r, fill)
            // The label is 70% of the radius, capped at 14 dp, and its baseline is dropped by a
            // third of the size to sit near the centre.
            text.textSize = min(r * 0.7f, 14 * density)
            text.alpha = alpha
            canvas.drawText(c.label, cx, cy + text.textSize / 3, text)
        }
        if (c.kind == 1 || c.kind == 2) {
            val kx = cx + (if (c.kind == 1) lx else rx) * r
            val ky = cy + (if (c.kind == 1) ly else ry) * r
            val knob = textures.getTexture(if (c.kind == 1) "STICK_KNOB" else "RIGHT_STICK_KNOB")
            if (knob != null) {
                canvas.drawBitmap(knob, null, RectF(kx - r / 2, ky - r / 2, kx + r / 2, ky + r / 2), fill)
            } else {
                fill.color = 0xFFE2E8F0.toInt()
                fill.alpha = alpha
                canvas.drawCircle(kx, ky, r / 2.5f, fill)
            }
        }
    }

    /**
     * The bars are 2 dp wide on a 3 dp pitch, so 64 of them span 192 dp, and each is capped at 50
     * ms, or 50 dp tall, above the text line. The 500 ms repost keeps the HUD updating while
     * nothing else redraws.
     */
    private fun drawHud(canvas: Canvas) {
        val has = NativeBridge.getPerformanceStats(stats, history)
        text.textSize = 12 * density
        text.alpha = 255
        text.textAlign = Paint.Align.LEFT
        val line = if (has) "FPS %.0f • %.1f ms".format(stats[0], stats[1]) else "FPS --"
        canvas.drawText(line, 8 * density, height - 8 * density, text)
        if (fpsOverlayMode == 1 && has) {
            fill.color = 0xFF10B981.toInt()
            history.forEachIndexed { i, ms ->
                val h = min(ms, 50f) * density
                canvas.drawRect(8 * density + i * 3 * density, height - 28 * density - h,
                    8 * density + i * 3 * density + 2 * density, height - 28 * density, fill)
            }
        }
        text.textAlign = Paint.Align.CENTER
        postInvalidateDelayed(500)
    }
}
