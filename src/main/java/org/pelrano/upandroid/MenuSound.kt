/*
 * Plays at most one short menu sound at a time, gated by an enabled flag that init loads from
 * shared preferences and persistEnabled writes back. Each play call stops and releases the
 * previous player before it creates a new one. Turning the flag off stops any sound that is
 * playing.
 */
package org.pelrano.upandroid

import android.content.Context
import android.media.MediaPlayer

/** Plays short UI sounds for the menu. */
object MenuSound {
    private const val PREF_MENU_SOUND = "menu_sound_enabled"
    private var player: MediaPlayer? = null
    private var enabled = true

    fun setEnabled(on: Boolean) {
        enabled = on
        if (!on) stop()
    }

    fun isEnabled(): Boolean = enabled

    fun play(context: Context, name: String) {
        if (!enabled) return
        // Any name other than "confirm" or "back", including an empty one, plays the click sound.
        val resId = when (name) {
            "confirm" -> R.raw.ui_confirm
            "back" -> R.raw.ui_back
            else -> R.raw.ui_click
        }
        try {
            stop()
            val mp = MediaPlayer.create(context, resId) ?: return
            player = mp
            // The identity check stops a late callback from an older player from clearing a newer
            // player that has since been stored.
            mp.setOnCompletionListener { it.release(); if (player === it) player = null }
            mp.setOnErrorListener { m, _, _ ->
                m.release(); if (player === m) player = null; true
            }
            mp.start()
        } catch (_: Exception) {
        }
    }

    fun stop() {
        player?.let {
            try { if (it.isPlaying) it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        player = null
    }

    /** Read the persisted menu-sound setting. */
    fun init(context: Context) {
        setEnabled(
            context.getSharedPreferences("godhand_settings", Context.MODE_PRIVATE)
                .getBoolean(PREF_MENU_SOUND, true)
        )
    }

    fun persistEnabled(context: Context, on: Boolean) {
        setEnabled(on)
        context.getSharedPreferences("godhand_settings", Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_MENU_SOUND, on).apply()
    }
}
