/*
 * Keeps the app's settings in a private SharedPreferences store and mirrors every key into a JSON
 * file in the app's files directory. Each setter clamps its value, commits it synchronously and
 * then rewrites the whole JSON file from all current preferences. Constructing the repository, or
 * calling reload, copies the file's entries back into the preferences, choosing each type from key
 * name rules before the JSON value's own type. Getters read through type-tolerant helpers and
 * clamp to fixed ranges, and some store a device-dependent default on first read. The device class
 * comes from lazily cached CPU and tier checks shared by all instances.
 */
package org.pelrano.upandroid

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import org.json.JSONObject

class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("godhand_settings", Context.MODE_PRIVATE)

    // Cópia em JSON de todas as preferências, relida em reload().
    private val syncFile: File = File(context.filesDir, "godhand_settings_sync.json")

    init {
        // Runs on every construction, so file values overwrite same-named preferences before any
        // getter reads; keys present only in the preferences are left as they are.
        reload()
    }

    /**
     * Serializes prefs.all as it is at call time and replaces the file's whole contents; any error
     * is swallowed, so callers never see a failed sync.
     */
    fun saveAllToJsonFile() {
        runCatching {
            val json = JSONObject()
            for ((key, value) in prefs.all) {
                json.put(key, value)
            }
            syncFile.writeText(json.toString())
        }
    }

    /**
     * Float name rule used by reload: every per-category volume key shares the audio_volume
     * prefix, and every touch_pos_ key is restored as Float whatever its JSON number type.
     */
    private fun isFloatKey(k: String) = k.startsWith("audio_volume") ||
        k == "touch_opacity" ||
        k == "touch_controls_opacity" ||
        k.startsWith("touch_pos_")

    /**
     * Int name rule for reload; vibration_strength is listed by name because it has no matching
     * suffix. reload tests isFloatKey first, so a name matching both rules becomes a Float.
     */
    private fun isIntKey(k: String) = k.endsWith("_idx") ||
        k.endsWith("_idx_v2") || k.endsWith("_idx_v3") || k.endsWith("_idx_v4") ||
        k.endsWith("_idx_v5") || k.endsWith("_idx_v6") ||
        k.endsWith("_idx_v7") ||
        k.endsWith("_mode") || k.endsWith("_slot") ||
        k.endsWith("_multiplier") || k.endsWith("_lock") || k.endsWith("_costume") ||
        k == "vibration_strength"

    /**
     * prefs.getFloat throws when the key holds another type, such as an Int; the fallback reads
     * the raw value and converts any Number, e.g. a stored Int 1 gives 1.0f, while a non-number
     * gives def.
     */
    private fun getSafeFloat(key: String, def: Float): Float {
        return try { prefs.getFloat(key, def) } catch (_: Exception) { 
            runCatching { (prefs.all[key] as? Number)?.toFloat() }.getOrNull() ?: def 
        }
    }
    /**
     * Same fallback for Int reads: a stored Float 2.7 converts to 2 by truncation, and a String
     * gives def.
     */
    private fun getSafeInt(key: String, def: Int): Int {
        return try { prefs.getInt(key, def) } catch (_: Exception) {
            runCatching { (prefs.all[key] as? Number)?.toInt() }.getOrNull() ?: def
        }
    }

    fun reload() {
        runCatching {
            if (syncFile.exists()) {
                // A missing file does nothing; unreadable or malformed JSON throws here, and
                // runCatching leaves the preferences untouched.
                val json = JSONObject(syncFile.readText())
                val editor = prefs.edit()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = json.get(k)
                    // The name rules run before the value-type checks because the JSON text does
                    // not keep the Float/Int distinction: a volume of 1.0 can parse back as an
                    // integer and, without isFloatKey, would be stored as Int. A non-number under
                    // a float key becomes 1.0f and under an int key 0; values of other types, such
                    // as nested objects, are skipped.
                    when {
                        isFloatKey(k) -> editor.putFloat(k, (v as? Number)?.toFloat() ?: 1.0f)
                        isIntKey(k) -> editor.putInt(k, (v as? Number)?.toInt() ?: 0)
                        v is Boolean -> editor.putBoolean(k, v)
                        v is Int -> editor.putInt(k, v)
                        v is Long -> editor.putLong(k, v)
                        // Doubles are narrowed to Float because SharedPreferences has no double
                        // type.
                        v is Double -> editor.putFloat(k, v.toFloat())
                        v is Float -> editor.putFloat(k, v)
                        v is String -> editor.putString(k, v)
                    }
                }
                // commit writes synchronously, so getters called right after construction see the
                // restored values.
                editor.commit()
            }
        }
    }

    /**
     * Every setter goes through these helpers: commit first, then the JSON rewrite, so the file is
     * written with the value just stored.
     */
    private fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).commit(); saveAllToJsonFile() }
    private fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).commit(); saveAllToJsonFile() }
    private fun putFloat(key: String, value: Float) { prefs.edit().putFloat(key, value).commit(); saveAllToJsonFile() }
    private fun putString(key: String, value: String) { prefs.edit().putString(key, value).commit(); saveAllToJsonFile() }

    var rendererIdx: Int get() {
        // On first read the default 0 is stored and mirrored to JSON, so later reads and reload
        // see an explicit value; stored values outside 0..2 read back clamped, e.g. 5 gives 2.
        if (!prefs.contains("renderer_idx_v4")) {
            putInt("renderer_idx_v4", 0)
            return 0
        }
        val idx = getSafeInt("renderer_idx_v4", 0)
        return idx.coerceIn(0, 2)
    }

        set(value) = putInt("renderer_idx_v4", value.coerceIn(0, 2))
    var downloadModeIdx: Int get() = getSafeInt("download_mode_idx", 0).coerceIn(0, 4)
        set(value) = putInt("download_mode_idx", value.coerceIn(0, 4))

    // Default conforme o aparelho: potato/tier 1 -> idx 1, tier 2 -> idx 2, demais -> idx 3.
    var resolutionIdx: Int get() {
        // isCortexA53OrPotato is checked before the tier, so such a device gets 1 even if its tier
        // is higher; the chosen value is stored once and later tier results do not change it.
        if (!prefs.contains("res_idx_v5")) {
            val defaultRes = when {
                isCortexA53OrPotato -> 1
                deviceTier <= 1     -> 1
                deviceTier == 2     -> 2
                else                -> 3
            }
            putInt("res_idx_v5", defaultRes)
            return defaultRes
        }
        // Stored values are clamped to 1..5, so 0 reads as 1; the fallback 2 applies only when the
        // stored value is not a number.
        return getSafeInt("res_idx_v5", 2).coerceIn(1, 5)
    }

        set(value) = putInt("res_idx_v5", value.coerceIn(1, 5))
    var aspectIdx: Int get() {
        // Same first-read pattern as the renderer key, with default 2.
        if (!prefs.contains("aspect_idx_v3")) {
            putInt("aspect_idx_v3", 2)
            return 2
        }
        return getSafeInt("aspect_idx_v3", 2).coerceIn(0, 2)
    }

        set(value) = putInt("aspect_idx_v3", value.coerceIn(0, 2))
    var hudLayoutIdx: Int get() = getSafeInt("hud_layout_idx", 0).coerceIn(0, 1)
        set(value) = putInt("hud_layout_idx", value.coerceIn(0, 1))
    var fpsIdx: Int get() {
        // The default is chosen and stored only when the key is absent, so a saved choice survives
        // later device detection.
        if (!prefs.contains("fps_idx_v7")) {
            val defaultFps = when {
                // Potato ou tier 1: idx 0.
                isCortexA53OrPotato -> 0
                deviceTier <= 1     -> 0
                // Tier 2 ou superior: idx 1.
                else                -> 1
            }
            putInt("fps_idx_v7", defaultFps)
            return defaultFps
        }
        return getSafeInt("fps_idx_v7", 0).coerceIn(0, 1)
    }
        set(value) = putInt("fps_idx_v7", value.coerceIn(0, 1))
    /**
     * Returns 1 when absent but, unlike the versioned keys above, stores nothing on read.
     */
    var audioSchedulingIdx: Int get() = getSafeInt("audio_scheduling_idx", 1).coerceIn(0, 2)
        set(value) = putInt("audio_scheduling_idx", value.coerceIn(0, 2))
    var audioBufferSizeIdx: Int get() = getSafeInt("audio_buffer_size_idx", 1).coerceIn(0, 2)
        set(value) = putInt("audio_buffer_size_idx", value.coerceIn(0, 2))
    var audioVolume: Float get() = getSafeFloat("audio_volume", 1.0f).coerceIn(0.0f, 1.0f)
        set(value) = putFloat("audio_volume", value.coerceIn(0.0f, 1.0f))

    // Volume por categoria.
    var masterVolume: Float get() = getSafeFloat("audio_volume_master", 1.0f).coerceIn(0.0f, 1.0f)
        set(value) = putFloat("audio_volume_master", value.coerceIn(0.0f, 1.0f))
    var bgmVolume: Float get() = getSafeFloat("audio_volume_bgm", 1.0f).coerceIn(0.0f, 1.0f)
        set(value) = putFloat("audio_volume_bgm", value.coerceIn(0.0f, 1.0f))
    var sfxVolume: Float get() = getSafeFloat("audio_volume_sfx", 1.0f).coerceIn(0.0f, 1.0f)
        set(value) = putFloat("audio_volume_sfx", value.coerceIn(0.0f, 1.0f))
    var voiceVolume: Float get() = getSafeFloat("audio_volume_voice", 1.0f).coerceIn(0.0f, 1.0f)
        set(value) = putFloat("audio_volume_voice", value.coerceIn(0.0f, 1.0f))

    var controllerMode: Int get() = getSafeInt("controller_mode", 0).coerceIn(0, 2)
        set(value) = putInt("controller_mode", value.coerceIn(0, 2))
    /**
     * Boolean getters read prefs directly, without the Number fallback used by getSafeInt and
     * getSafeFloat.
     */
    var autoHideTouchOnGamepad: Boolean get() = prefs.getBoolean("auto_hide_touch_gamepad", true)
        set(value) = putBoolean("auto_hide_touch_gamepad", value)
    var leftStickSticky: Boolean get() = prefs.getBoolean("left_stick_sticky", true)
        set(value) = putBoolean("left_stick_sticky", value)
    var rightStickSticky: Boolean get() = prefs.getBoolean("right_stick_sticky", true)
        set(value) = putBoolean("right_stick_sticky", value)
    var dodgeMode: Int get() = getSafeInt("dodge_mode", 0).coerceIn(0, 2)
        set(value) = putInt("dodge_mode", value.coerceIn(0, 2))
    /**
     * The lower bound 0.1 keeps the touch controls from reaching full transparency, e.g. a stored
     * 0.0 reads as 0.1.
     */
    var touchControlsOpacity: Float get() = getSafeFloat("touch_controls_opacity", 0.5f).coerceIn(0.1f, 1.0f)
        set(value) = putFloat("touch_controls_opacity", value.coerceIn(0.1f, 1.0f))
    var fpsOverlayMode: Int get() = getSafeInt("fps_overlay_mode", 2).coerceIn(0, 2)
        set(value) = putInt("fps_overlay_mode", value.coerceIn(0, 2))

    var perfSpikeLoggingEnabled: Boolean get() = prefs.getBoolean("perf_spike_logging", false)
        set(value) = putBoolean("perf_spike_logging", value)

    // Slot de save state ativo (1-5).
    var activeSaveStateSlot: Int get() = getSafeInt("active_save_state_slot", 1).coerceIn(1, 5)
        set(value) = putInt("active_save_state_slot", value.coerceIn(1, 5))

    /** Som de navegação do menu. Default = on. */
    var menuSoundEnabled: Boolean get() = prefs.getBoolean("menu_sound_enabled", true)
        set(value) = putBoolean("menu_sound_enabled", value)

    // Vibração: chave geral, touch e in-game, mais intensidade global.
    var vibrationEnabled: Boolean get() = prefs.getBoolean("vibration_enabled", true)
        set(value) = putBoolean("vibration_enabled", value)
    var touchVibrationEnabled: Boolean get() = prefs.getBoolean("touch_vibration_enabled", true)
        set(value) = putBoolean("touch_vibration_enabled", value)
    var inGameVibrationEnabled: Boolean get() = prefs.getBoolean("ingame_vibration_enabled", true)
        set(value) = putBoolean("ingame_vibration_enabled", value)
    // Intensidade 10-100%, default 60%.
    var vibrationStrength: Int get() = getSafeInt("vibration_strength", 60).coerceIn(10, 100)
        set(value) = putInt("vibration_strength", value.coerceIn(10, 100))

    data class ButtonLayout(val normX: Float, val normY: Float, val scale: Float)

    fun getCustomButtonLayout(): Map<String, ButtonLayout> {
        // With no stored layout the result is an empty map; each stored entry is an object with x,
        // y and s fields, keyed by button name.
        val jsonStr = prefs.getString("custom_btn_layout", null) ?: return emptyMap()
        val result = mutableMapOf<String, ButtonLayout>()
        // If one entry is not an object, parsing stops there and the entries already read are
        // still returned; a missing x or y becomes 0 and a missing s becomes 1.
        runCatching {
            val json = JSONObject(jsonStr)
            for (key in json.keys()) {
                val btn = json.getJSONObject(key)
                result[key] = ButtonLayout(
                    normX = btn.optDouble("x", 0.0).toFloat(),
                    normY = btn.optDouble("y", 0.0).toFloat(),
                    scale = btn.optDouble("s", 1.0).toFloat()
                )
            }
        }
        return result
    }

    /**
     * Replaces the whole stored layout with this map, so buttons left out are dropped; an empty
     * map stores an empty object, which reads back as an empty map.
     */
    fun saveCustomButtonLayout(layout: Map<String, ButtonLayout>) {
        val json = JSONObject()
        layout.forEach { (key, btn) ->
            val btnObj = JSONObject()
            btnObj.put("x", btn.normX.toDouble())
            btnObj.put("y", btn.normY.toDouble())
            btnObj.put("s", btn.scale.toDouble())
            json.put(key, btnObj)
        }
        // Stored as a String, which reload restores through the String case because the key
        // matches neither name rule.
        putString("custom_btn_layout", json.toString())
    }

    fun resetCustomButtonLayout() {
        // Removing the key and then rewriting the file keeps reload from bringing the old layout
        // back.
        prefs.edit().remove("custom_btn_layout").commit()
        saveAllToJsonFile()
    }

    companion object {
        /**
         * lazy computes the value once per process on first access, so /proc/cpuinfo is read at
         * most once.
         */
        private val cortexA53OrPotatoLazy = lazy { detectCortexA53OrPotato() }
        val isCortexA53OrPotato: Boolean get() = cortexA53OrPotatoLazy.value

        private fun detectCortexA53OrPotato(): Boolean {
            // Any exception, e.g. an unreadable /proc/cpuinfo, yields false even when the Build
            // checks would have matched, since all checks share this runCatching block.
            return runCatching {
                val cpuinfo = File("/proc/cpuinfo").readText()
                // 0xd03 = part number do Cortex-A53; 0xd04/0xd05 e o SoC mt6765 também contam como potato
                cpuinfo.contains("0xd03") ||
                    cpuinfo.contains("0xd04") ||
                    cpuinfo.contains("0xd05") ||
                    Build.HARDWARE.contains("mt6765", ignoreCase = true) ||
                    Build.BOARD.contains("mt6765", ignoreCase = true)
            }.getOrDefault(false)
        }

        // Tier do aparelho, de 1 (potato) a 3.
        private val deviceTierLazy = lazy { detectDeviceTier() }
        val deviceTier: Int get() = deviceTierLazy.value

        private fun detectDeviceTier(): Int {
            // The value is clamped to 1..3, e.g. 0 becomes 1 and 7 becomes 3; any Throwable from
            // the call falls through to getOrElse.
            return runCatching {
                NativeBridge.getDeviceTier().coerceIn(1, 3)
            }.getOrElse {
                when {
                    isCortexA53OrPotato -> 1   // A53 → potato
                    else -> 2                   // sem dado nativo → médio
                }
            }
        }
    }
}
