/*
 * Builds a fixed controls reference card entirely in code, showing how each PS2 input maps to the
 * touch layout and a physical gamepad. onCreate sets up the window, then fills one vertical card
 * through the local helpers section and row, which append straight to that card, so their call
 * order is the on-screen order. Cancelling the dialog and pressing the back button both play the
 * "back" sound and then call onBack. From API 30 the dialog draws under the system bars and hides
 * them again each time it regains focus.
 */
package org.pelrano.upandroid.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.pelrano.upandroid.MenuSound
import org.pelrano.upandroid.R

class ControlsDialog(context: Context, private val onBack: () -> Unit) : Dialog(context) {
    private val density = context.resources.displayMetrics.density
    /**
     * Converts dp to pixels; the Int overload truncates, so with density 2.75 a value of 26 gives
     * 71.5 and then 71.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private fun dp(v: Float) = v * density

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        // Cancelling runs the same sound-then-onBack path as the back button, so the caller is
        // notified whichever way the user leaves.
        setOnCancelListener { playBack(); onBack() }

        // setDecorFitsSystemWindows exists only from API 30 (R), so on older devices the window
        // keeps its default fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.setDecorFitsSystemWindows(false)
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dialog_up_bg)
            setPadding(dp(26), dp(24), dp(26), dp(20))
            // Width is 90% of the screen in pixels, capped at 480 dp: a 1080 px screen at density
            // 3 gives 972, under the cap of 1440. The container later adds root with these params.
            layoutParams = LinearLayout.LayoutParams(
                (context.resources.displayMetrics.widthPixels * 0.9f).toInt().coerceAtMost(dp(480)),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val title = TextView(context).apply {
            text = "У П Р А В Л Е Н И Е"
            textSize = 17f
            setTextColor(0xFFFFC83D.toInt())
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.12f
        }
        val subtitle = TextView(context).apply {
            text = "Управление касанием и физическим геймпадом"
            textSize = 11.5f
            setTextColor(0xFFC7DBF0.toInt())
            // These padding values are plain pixels and do not pass through dp(), unlike the card
            // padding.
            setPadding(0, 4, 0, 18)
        }
        root.addView(title)
        root.addView(subtitle)

        // Each heading is appended to root as soon as it is created, so it lands after whatever
        // rows were added before it.
        fun section(name: String) {
            TextView(context).apply {
                text = name
                textSize = 12.5f
                setTextColor(0xFF9FD4FF.toInt())
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.08f
                setPadding(0, 14, 0, 6)
                root.addView(this)
            }
        }

        // Each entry is a tinted vertical block holding one horizontal line (PS2 label, arrow,
        // touch description). A dimmer note line is added beneath it only when note is given, and
        // the finished block is appended to root.
        fun row(ps2: String, touch: String, note: String? = null) {
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(4), 6, dp(4), 6)
                setBackgroundResource(R.drawable.btn_up_secondary)

                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL

                    // PS2 side
                    val ps2Lbl = TextView(context).apply {
                        text = ps2
                        textSize = 12.5f
                        setTextColor(Color.WHITE)
                        typeface = Typeface.DEFAULT_BOLD
                        setPadding(dp(8), 0, dp(8), 0)
                    }
                    val arrow = TextView(context).apply {
                        text = "→"
                        textSize = 13f
                        setTextColor(0xFFFFC83D.toInt())
                        setPadding(0, 0, dp(8), 0)
                    }
                    // Touch side
                    val touchLbl = TextView(context).apply {
                        text = touch
                        textSize = 12f
                        setTextColor(0xFFF4FBFF.toInt())
                        setPadding(0, 0, 0, 0)
                    }

                    addView(ps2Lbl)
                    addView(arrow)
                    addView(touchLbl)
                }.also { addView(it) }

                // A null note adds no third view at all, so rows without notes stay a single line
                // tall.
                if (note != null) {
                    TextView(context).apply {
                        text = note
                        textSize = 10f
                        setTextColor(0xFF94A3B8.toInt())
                        setPadding(dp(8), 0, 0, 0)
                    }.also { addView(it) }
                }

                root.addView(this)
            }
        }

        // Sections and rows show up in exactly this call order, so reordering these calls reorders
        // the dialog.
        section("СТИКИ (АНАЛОГ)")
        row("Левый стик", "Левый стик — движение, бег")
        row("Правый стик", "Правый стик — камера / уклон")
        row("Sticky L / R", "Задержание направления у края стиков", "Вкл. в Настройки → Управление")

        section("КНОПКИ")
        row("✕ Крест (Cross)", "Нижняя часть экрана")
        row("○ Круг (Circle)", "Нижняя часть экрана")
        row("△ Треугольник (Triangle)", "Нижняя часть экрана")
        row("□ Квадрат (Square)", "Нижняй часть экрана")

        section("ПЛЕЧОВЫЕ И СРЕДНИЕ КНОПКИ")
        row("L1 / R1", "Левое/правое плечо на экране")
        row("L2 / R2", "Внутри плеч (L2/R2)")
        row("L3 / R3", "Нажатие стиков")
        row("SELECT / START", "Меню / старт", "START — пауза в игре")

        section("КРИСТАЛ-ПАД (方向)")
        row("Вверх / Вниз / Влево / Вправо", "Кнопки креста на экране")

        section("УКЛОН")
        row("Уклонение", "Правый стик / свайп / кнопки", "Стиль уклонения — в Настройки → Управление")

        section("БЫСТРЕЕ ДЕЙСТВИЯ В ИГРЕ")
        row("Выход в меню", "Кнопка вызова игрового меню")
        row("Быстрое сохранение/загрузка", "В игровом меню (если включено)")

        TextView(context).apply {
            text = "Физический геймпад подключается автоматически.\nНастроить левые/правые стики и уклон можно в Настройки → Управление."
            textSize = 10f
            setTextColor(0xFF7E93B0.toInt())
            setPadding(0, 14, 0, 0)
        }.also { root.addView(it) }

        Button(context).apply {
            text = "НАЗАД"
            textSize = 13f
            setTextColor(0xFFFFC83D.toInt())
            setBackgroundResource(R.drawable.btn_up_secondary)
            setPadding(0, 6, 0, 6)
            // This handler plays the sound and calls onBack but does not dismiss the dialog
            // itself, so closing on this path rests with onBack.
            setOnClickListener { playBack(); onBack() }
        }.also { root.addView(it) }

        // Centers the fixed-width card horizontally inside the dialog window.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            addView(root)
        }

        setContentView(container)
    }

    private fun playBack() {
        MenuSound.play(context, "back")
    }

    /**
     * Bars can reappear while the dialog is unfocused, so they are hidden again each time focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applySystemBars()
    }

    private fun applySystemBars() {
        // WindowInsetsController is only available from API 30, so below that the system bars are
        // left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        window?.insetsController?.apply {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
