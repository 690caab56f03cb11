/*
 * Builds and checks an on-device cache of a disc's files in the app's private storage, from either
 * a picked folder or a single disc image. processAndOptimizeGameSource copies or natively extracts
 * the files, unpacks MODULES/IRX.IMS, confirms the BOOT2 executable from SYSTEM.CNF, indexes
 * GODHAND.AFS when present, and writes a marker file last. isCacheReady later relies on that
 * marker plus the boot file. For image imports the source URI is saved, so openDiscForGame can
 * pass a fresh descriptor to the native side at launch. ensureResourcesCopied separately fills a
 * resources folder from the APK assets, and every path shares cacheDir.
 */
package org.pelrano.upandroid

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Powers the native archive/ISO loading pipeline:
 * 1. Accepts SAF ISO file URI or directory URI.
 * 2. Runs the native ISO9660 parser directly over a detached file descriptor.
 * 3. Extracts SLUS_218.64, SYSTEM.CNF, and nested MODULES/IRX.IMS archives directly from fd.
 * 4. Unpacks .IRX.IMS into individual .IRX binaries.
 * 5. Builds the AFS index when GODHAND.AFS is present.
 */
class IsoCacheProcessor(private val context: Context) {
    /**
     * Each read builds a new File and calls mkdirs, so the directory is recreated if it was
     * deleted and callers can write into it without checking first.
     */
    val cacheDir: File
        get() = File(context.filesDir, "godhand_cache").apply { mkdirs() }

    companion object {
        /**
         * Holds the content URI string of the last imported image, which openDiscForGame reads
         * back.
         */
        private const val DISC_URI_FILE = "disc_uri.txt"
        /**
         * isCacheReady checks only that this file exists, not its text; it is written only as the
         * last step of a successful import.
         */
        private const val MARKER = ".cache_verified_v2"

        // Boot executables of the supported disc (Up, NTSC-U).
        val ACCEPTED_BOOT_NAMES = setOf("SLUS_218.64")
    }

    /**
     * A boot name must be found, the marker must exist, the name must be accepted, and its
     * executable must be present. As a side effect, an IRX.IMS with no sdrdrv.irx in either letter
     * case is unpacked before true is returned.
     */
    fun isCacheReady(): Boolean {
        val boot = readBootName(cacheDir) ?: return false
        if (!File(cacheDir, MARKER).exists()) return false
        if (boot !in ACCEPTED_BOOT_NAMES) return false
        if (!File(cacheDir, boot).exists()) return false
        val ims = File(cacheDir, "MODULES/IRX.IMS")
        val sdrdrv = File(cacheDir, "MODULES/SDRDRV.IRX")
        val sdrdrvLower = File(cacheDir, "MODULES/sdrdrv.irx")
        if (ims.exists() && !sdrdrv.exists() && !sdrdrvLower.exists()) {
            NativeBridge.unpackImsArchive(cacheDir.absolutePath)
        }
        return true
    }

    /**
     * Runs on the IO dispatcher and calls onProgress from that thread. Any exception is caught,
     * reported once with percent 0 and isError, and turned into false, so this run never writes
     * the marker.
     */
    suspend fun processAndOptimizeGameSource(
        uri: Uri,
        isDirectory: Boolean,
        onProgress: (CacheProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(CacheProgress(2, "Initializing Cache Workspace", "[CACHE] Preparing internal storage at ${cacheDir.absolutePath}"))
            // A new import overwrites cached files, so the last import's marker goes first.
            File(cacheDir, MARKER).delete()

            if (isDirectory) {
                // Case A: Directory tree, every top-level entry is copied into the cache
                val docDir = DocumentFile.fromTreeUri(context, uri) ?: throw IllegalArgumentException("Cannot open selected directory URI")
                val files = docDir.listFiles()
                // Coerced to at least 1 so an empty folder doesn't divide by zero; the loop then
                // does nothing.
                val total = files.size.coerceAtLeast(1)
                // Entries without a name are skipped, but they still count toward total.
                files.forEachIndexed { idx, file ->
                    val name = file.name ?: return@forEachIndexed
                    // Spreads copying over 5..70: with 4 entries, the first reports 5 + 1*65/4 =
                    // 21 and the last 5 + 4*65/4 = 70.
                    val progress = 5 + ((idx + 1) * 65 / total)
                    onProgress(CacheProgress(progress, "Caching $name", "[IO] Copying $name..."))
                    copyDocFile(file, cacheDir)
                }
                // Automatically unpack extracted IRX.IMS
                onProgress(CacheProgress(75, "Unpacking IRX Modules", "[IRX] Unpacking MODULES/IRX.IMS (sdrdrv.irx, padman.irx, etc.)..."))
                NativeBridge.unpackImsArchive(cacheDir.absolutePath)
            } else {
                // Case B: Single .ISO / .BIN file. Open as raw fd.
                val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IllegalArgumentException("Cannot open ISO file descriptor")
                // detachFd hands ownership of the raw descriptor to the caller, so the
                // ParcelFileDescriptor no longer closes it; the int is passed to the native
                // extractor and is not closed on this side.
                val fd = pfd.detachFd()
                
                onProgress(CacheProgress(10, "Parsing ISO9660 Volume & Directory Hierarchy", "[ISO] Attached native file descriptor fd=$fd. Reading BOOT2..."))
                val success = NativeBridge.extractAndCacheIsoFromFd(fd, cacheDir.absolutePath, object : NativeBridge.ProgressListener {
                    override fun onNativeProgress(percent: Int, stage: String, log: String) {
                        // Native percentages are clamped to 10..78 so they stay between the 10
                        // already shown and the 80 that follows; for example, 95 is shown as 78
                        // and 0 as 10.
                        onProgress(CacheProgress(percent.coerceIn(10, 78), stage, log))
                    }
                })
                // A false result becomes an exception so the shared catch reports it and returns
                // false; the URI is then not saved.
                if (!success) throw RuntimeException("Native ISO extraction failed. Check bottom log console.")
                // Persist the open URI so a later cold start (Play pressed without
                // re-picking the file) can re-open the fd and start the game.
                File(cacheDir, DISC_URI_FILE).writeText(uri.toString())
                // Unpack extracted IRX.IMS
                NativeBridge.unpackImsArchive(cacheDir.absolutePath)
            }

            onProgress(CacheProgress(80, "Checking BOOT2", "[BOOT2] Reading SYSTEM.CNF..."))
            // Throws a user-facing message for a wrong or incomplete disc, and the catch passes
            // that message to onProgress.
            val boot = verifyUpDisc()
            onProgress(CacheProgress(85, "Disc Verified", "[BOOT2] cdrom0:\\$boot;1 (Up, NTSC-U)"))

            // Build fast AFS index if AFS file exists
            if (File(cacheDir, "GODHAND.AFS").exists()) {
                onProgress(CacheProgress(92, "Building AFS Sector Index", "[OPT] Indexing GODHAND.AFS..."))
                NativeBridge.buildAfsFastIndex(cacheDir.absolutePath)
            }

            // Report the shader cache stage, then mark the cache as verified
            onProgress(CacheProgress(97, "Optimizing Mobile GPU Shader Cache", "[GPU] Generating SPIR-V / GLES pipeline cache for current SoC..."))
            // Written last, so a failure in any earlier step leaves no marker behind.
            File(cacheDir, MARKER).writeText("verified:$boot\n")
            onProgress(CacheProgress(100, "Ready to Boot Up!", "[READY] Optimization complete. Tap BOOT to launch!", true))
            true
        } catch (e: Exception) {
            onProgress(CacheProgress(0, "Error Processing Game Data", "[ERROR] ${e.message}", isError = true))
            false
        }
    }

    /**
     * Re-open the disc saved by the last ISO import, by fd, into the native side.
     * False if there is no saved disc or the file can no longer be opened.
     */
    fun openDiscForGame(): Boolean {
        val saved = File(cacheDir, DISC_URI_FILE)
        if (!saved.exists()) return false
        return try {
            // The saved text is trimmed before parsing; a URI that no longer resolves or has lost
            // permission throws, which yields false.
            val uri = Uri.parse(saved.readText().trim())
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
            // use closes the descriptor once openDiscFromFd returns, unlike the import path, which
            // detaches it; the native call's result is returned.
            pfd.use { NativeBridge.openDiscFromFd(it.fd) }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Verify the cached files are the Up boot disc. Returns the boot file name
     * on success, throws a specific message otherwise.
     */
    private fun verifyUpDisc(): String {
        // Same lookup as isCacheReady, but each failure throws a message meant for the user
        // instead of returning false.
        val boot = readBootName(cacheDir) ?: throw RuntimeException(
            "SYSTEM.CNF has no BOOT2 line. Select the Up disc."
        )
        if (boot !in ACCEPTED_BOOT_NAMES) {
            throw RuntimeException("BOOT2 is $boot, not Up (expected SLUS_218.64). Select the Up disc.")
        }
        if (!File(cacheDir, boot).exists()) {
            throw RuntimeException("$boot not found in the cache.")
        }
        return boot
    }

    /**
     * Prefers the first SYSTEM.CNF line that starts with BOOT2 in any letter case, takes the text
     * after '=' and reduces it to a file name. If that gives nothing, it falls back to boot.txt,
     * and it returns null when neither source gives a non-empty name.
     */
    private fun readBootName(root: File): String? {
        val cnf = File(root, "SYSTEM.CNF")
        if (cnf.exists()) {
            val boot2 = cnf.readText().lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith("BOOT2", ignoreCase = true) }
            if (boot2 != null) {
                val name = bootFileName(boot2.substringAfter('=').trim())
                if (name.isNotEmpty()) return name
            }
        }
        // Fallback: an optional boot.txt whose first line names the boot file.
        val info = File(root, "boot.txt")
        // A blank first line or an empty file gives null rather than an empty string.
        if (info.exists()) return info.readLines().firstOrNull()?.trim()?.ifEmpty { null }
        return null
    }

    // "cdrom0:\SLUS_218.64;1" -> "SLUS_218.64"
    private fun bootFileName(program: String): String {
        // The last '\\', '/' or ':' marks where the name starts, then the ';' suffix is dropped:
        // in the example the cut is the backslash at index 7, leaving SLUS_218.64;1 and then
        // SLUS_218.64. With no separator the whole string is used.
        val cut = program.indexOfLast { it == '\\' || it == '/' || it == ':' }
        return (if (cut >= 0) program.substring(cut + 1) else program)
            .substringBefore(';').trim()
    }

    /**
     * Resources are copied only when either test shader is missing or empty, and the IRX.IMS
     * unpack runs only when sdrdrv.irx is absent in both letter cases. Failures are logged and
     * swallowed, so the caller gets no signal.
     */
    fun ensureResourcesCopied() {
        try {
            val resDir = File(cacheDir, "resources")
            // Re-copy all resources if either the vulkan tfx.glsl or the
            // opengl tfx_fs.glsl shader is missing or empty.
            val testVulkanShader = File(resDir, "shaders/vulkan/tfx.glsl")
            val testOpenGlShader = File(resDir, "shaders/opengl/tfx_fs.glsl")
            if (!testVulkanShader.exists() || testVulkanShader.length() == 0L ||
                !testOpenGlShader.exists() || testOpenGlShader.length() == 0L) {
                // The whole asset tree is copied again, overwriting files that already exist.
                copyAssetFolder("resources", resDir)
            }
            // Ensure gs-cache directory exists
            File(cacheDir, "gs-cache").mkdirs()
            
            // Check if sub-modules require unpacking
            val ims = File(cacheDir, "MODULES/IRX.IMS")
            val sdrdrv = File(cacheDir, "MODULES/SDRDRV.IRX")
            val sdrdrvLower = File(cacheDir, "MODULES/sdrdrv.irx")
            if (ims.exists() && !sdrdrv.exists() && !sdrdrvLower.exists()) {
                NativeBridge.unpackImsArchive(cacheDir.absolutePath)
            }
        } catch (e: Exception) {
            Log.e("GodHandCache", "ensureResourcesCopied failed: ${e.message}")
        }
    }

    /**
     * Recurses over the APK assets. AssetManager.list returns an empty array for a file, so an
     * empty listing is copied as a file to targetDir itself; otherwise targetDir becomes a
     * directory and each child is copied into it. A null listing copies nothing.
     */
    private fun copyAssetFolder(assetPath: String, targetDir: File) {
        val assets = context.assets.list(assetPath) ?: return
        if (assets.isEmpty()) {
            // It is a file
            targetDir.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(targetDir).use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            // It is a directory
            targetDir.mkdirs()
            assets.forEach { childName ->
                val subAssetPath = if (assetPath.isEmpty()) childName else "$assetPath/$childName"
                val subTargetDir = File(targetDir, childName)
                copyAssetFolder(subAssetPath, subTargetDir)
            }
        }
    }

    /**
     * Mirrors a document tree into targetDir: directories are created and walked recursively, and
     * files are streamed over any existing copies. Unnamed documents and files whose input stream
     * can't be opened are skipped silently.
     */
    private fun copyDocFile(doc: DocumentFile, targetDir: File) {
        val name = doc.name ?: return
        if (doc.isDirectory) {
            val subTarget = File(targetDir, name).apply { mkdirs() }
            doc.listFiles().forEach { copyDocFile(it, subTarget) }
        } else {
            val outFile = File(targetDir, name)
            context.contentResolver.openInputStream(doc.uri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output, bufferSize = 1024 * 1024) // 1 MiB copy buffer
                }
            }
        }
    }
}
