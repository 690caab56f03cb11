/*
 * Declares the Kotlin side of the JNI entry points into the native libraries, which are loaded the
 * first time this object is used. The calls cover disc and cache setup, the render surface
 * lifecycle, per-frame polling, performance and spike-log reporting, audio, display and input
 * settings, and numbered save-state slots. Progress from ISO extraction comes back through
 * ProgressListener.
 */
package org.pelrano.upandroid

import android.view.Surface

object NativeBridge {

    // The GS library is optional; the main library is required.
    init {
        try {
            System.loadLibrary("pcsx2gs")
        } catch (_: Throwable) {
        }
        // Errors here are not caught, so the first access to NativeBridge throws, and later
        // accesses fail as well.
        System.loadLibrary("up_android")
    }

    /**
     * Takes a raw file descriptor rather than a path, and hands progress updates to the listener
     * through onNativeProgress.
     */
    external fun extractAndCacheIsoFromFd(fd: Int, outCacheDir: String, progressCallback: ProgressListener): Boolean
    external fun unpackImsArchive(cacheDir: String): Boolean
    
    external fun onSurfaceCreated(
        surface: Surface,
        width: Int,
        height: Int,
        rendererIdx: Int,
        resScaleIdx: Int,
        aspectIdx: Int,
        fpsIdx: Int
    )
    external fun onSurfaceDestroyed()
    external fun openDiscFromFd(fd: Int): Boolean
    external fun setGameCacheDirectory(path: String)
    external fun setVectorProgramFolder(path: String)
    
    external fun pollFrameState(canRumble: Boolean): Long
    external fun getPadVibrationState(): Int
    external fun getDeviceTier(): Int
    external fun getLastFrameWorkDurationNanos(): Long
    /**
     * The caller allocates both arrays and the native side fills them in place, so their sizes are
     * not checked on this side.
     */
    external fun getPerformanceStats(outStats: FloatArray, outHistory: FloatArray): Boolean
    external fun getPerformanceThreadIds(): IntArray
    external fun getLastSpikeReport(): String?
    external fun getSessionSpikeLog(): String
    external fun clearSessionSpikeLog()
    external fun setSpikeLoggingEnabled(enabled: Boolean)
    external fun isSpikeLoggingEnabled(): Boolean
    external fun buildAfsFastIndex(cacheDir: String)
    external fun setFpsMode(fpsIdx: Int)
    external fun setResolutionScale(resScaleIdx: Int)
    external fun setAspectRatio(aspectIdx: Int)
    external fun updatePadState(buttonMask: Int, lx: Float, ly: Float, rx: Float, ry: Float)
    external fun setRefreshRate(rate: Float)
    external fun setAudioConfig(schedulingIdx: Int, bufferSizeIdx: Int)
    external fun setAudioVolume(volume: Float)
    external fun setAudioMuted(muted: Boolean)
    external fun setDownloadMode(mode: Int)
    external fun setHudLayout(mode: Int)
    external fun setAudioChannelVolumes(master: Float, bgm: Float, sfx: Float, voice: Float)

    // Save State APIs
    external fun saveState(slot: Int, directoryPath: String): Boolean
    external fun loadState(slot: Int, directoryPath: String): Boolean
    external fun getStateInfo(slot: Int, directoryPath: String): String?

    // Callback interface
    interface ProgressListener {
        fun onNativeProgress(percent: Int, stage: String, log: String)
    }

}
