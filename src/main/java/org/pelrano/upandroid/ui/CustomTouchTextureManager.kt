/*
 * Resolves touch-control button images by id. It looks first in an in-memory cache, then in a
 * user-supplied PNG in the app's external "touch_textures" folder, and then in three asset folders
 * in turn. Every outcome is cached, including a miss, until clearCache is called.
 */
package org.pelrano.upandroid.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.Locale

class CustomTouchTextureManager(private val context: Context) {

    /**
     * Null values are stored deliberately, so an id that found no image is not searched for again.
     */
    private val textureCache = mutableMapOf<String, Bitmap?>()

    /**
     * The folder is created on the first lookup that misses the cache, not when the manager is
     * constructed.
     */
    private val texturesDir: File by lazy {
        File(context.getExternalFilesDir(null), "touch_textures").also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * Ids not listed here fall back to the lowercased id plus ".png", for example "SELECT" becomes
     * "select.png".
     */
    private val idToFileName = mapOf(
        "TRIANGLE" to "btn_triangle.png",
        "CIRCLE"   to "btn_circle.png",
        "CROSS"    to "btn_cross.png",
        "SQUARE"   to "btn_square.png",
        "L1"       to "btn_l1.png",
        "L2"       to "btn_l2.png",
        "R1"       to "btn_r1.png",
        "R2"       to "btn_r2.png",
        "DPAD_UP"    to "dpad_up.png",
        "DPAD_DOWN"  to "dpad_down.png",
        "DPAD_LEFT"  to "dpad_left.png",
        "DPAD_RIGHT" to "dpad_right.png",
        "START"      to "btn_start.png",
        "MENU"       to "btn_exit.png",
        "SETTINGS"   to "btn_settings.png",
        "DODGE_UP"    to "dodge_up.png",
        "DODGE_DOWN"  to "dodge_down.png",
        "DODGE_LEFT"  to "dodge_left.png",
        "DODGE_RIGHT" to "dodge_right.png",
        "STICK_BASE" to "stick_base.png",
        "STICK_KNOB" to "stick_knob.png",
        "RIGHT_STICK_BASE" to "dodge_stick_base.png",
        "RIGHT_STICK_KNOB" to "dodge_stick_knob.png"
    )

    fun getTexture(id: String): Bitmap? {
        // containsKey is checked instead of a null test, so a cached miss returns null at once
        // without touching the disk.
        if (textureCache.containsKey(id)) return textureCache[id]

        val fileName = idToFileName[id] ?: id.lowercase(Locale.US) + ".png"
        val file = File(texturesDir, fileName)

        var bmp: Bitmap? = null
        // Zero-length files are skipped, and decode exceptions are swallowed, leaving bmp null so
        // the asset folders are tried next.
        if (file.exists() && file.length() > 0L) {
            try {
                bmp = BitmapFactory.decodeFile(file.absolutePath)
            } catch (_: Exception) {}
        }

        if (bmp == null) {
            // Folders are tried in this order and the first successful decode wins. A missing
            // asset throws on open, which is caught, and the loop moves on to the next folder.
            val assetFolders = arrayOf("touch_icons", "touchicon", "touch_textures")
            for (folder in assetFolders) {
                try {
                    context.assets.open("$folder/$fileName").use { stream ->
                        bmp = BitmapFactory.decodeStream(stream)
                    }
                    if (bmp != null) break
                } catch (_: Exception) {}
            }
        }

        // The result is cached even when null, so a file added later is only seen after
        // clearCache.
        textureCache[id] = bmp
        return bmp
    }

    fun clearCache() {
        textureCache.clear()
    }
}
