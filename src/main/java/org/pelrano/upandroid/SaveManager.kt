/*
 * Finds PS2 memory card images and extracted save folders in a fixed set of app-private and shared
 * storage directories, reports the newest one, and moves save data in and out as zip archives.
 * Every search goes through getMemoryCardRoots, so findMemoryCardFiles and findGodHandSaveFolders
 * scan the same directories, looking only at their direct children. exportSaveToZip writes a
 * time-stamped archive into the backup directory, then copies it and one raw card image to shared
 * Downloads. shareSaveZip hands that archive to other apps through a FileProvider URI.
 * importSaveFromZip accepts either a single .ps2 image or a zip, and restoreBackup sends a local
 * archive through the same import.
 */
package org.pelrano.upandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Handle PS2 memory card save exports/imports.
 */
object SaveManager {

    /**
     * Each entry is matched case-insensitively with startsWith against folder names in
     * findGodHandSaveFolders, so a folder named BASLUS-99999 matches through the BASLUS entry.
     */
    private val SAVE_FOLDER_PREFIXES = listOf(
        "BASLUS-21503", "BISLPM-66303", "BESLES-54460",
        "SLUS-21503", "BASLUS", "BISLPM", "BESLES"
    )

    /**
     * Summary of one save as built by getActiveSaveInfo. For a raw card image, fileCount is 1 and
     * totalBytes is the image length. For a folder, both are summed over every regular file
     * beneath it.
     */
    data class SaveInfo(
        val folderName: String,
        val lastModified: Long,
        val totalBytes: Long,
        val fileCount: Int,
        val path: String,
        val isRawMemoryCard: Boolean = false
    )

    /**
     * Search roots for memory card images and save folders: the app files dir,
     * the external files dir, godhand_cache subfolders and public Downloads.
     */
    fun getMemoryCardRoots(context: Context): List<File> {
        val roots = mutableListOf<File>()
        roots.add(context.filesDir)
        roots.add(File(context.filesDir, "godhand_cache"))
        roots.add(File(context.filesDir, "godhand_cache/mc0"))
        roots.add(File(context.filesDir, "mc0"))
        roots.add(File(context.filesDir, "memcards"))
        roots.add(File(context.filesDir, "memcards/mc0"))

        // getExternalFilesDir can return null when shared storage is unavailable; in that case the
        // five external roots are skipped.
        val extFilesDir = context.getExternalFilesDir(null)
        if (extFilesDir != null) {
            roots.add(extFilesDir)
            roots.add(File(extFilesDir, "godhand_cache"))
            roots.add(File(extFilesDir, "godhand_cache/mc0"))
            roots.add(File(extFilesDir, "mc0"))
            roots.add(File(extFilesDir, "memcards"))
        }

        // These shared-storage paths are added without any check. Callers test exists() before
        // listing, so a missing directory contributes nothing.
        val publicDownloads = File("/sdcard/Download/God Hand (USA)")
        roots.add(publicDownloads)
        roots.add(File("/sdcard/godhand_cache"))
        roots.add(File("/sdcard/Download/GodHand_Saves"))

        // File equality compares path strings, so only identical spellings are merged here; the
        // finders dedupe again by absolutePath.
        return roots.distinct()
    }

    /**
     * Locate active memory card image (.ps2) files under all known directories.
     */
    fun findMemoryCardFiles(context: Context): List<File> {
        val mcdFiles = mutableListOf<File>()
        for (root in getMemoryCardRoots(context)) {
            if (root.exists() && root.isDirectory) {
                // Only direct children are examined. listFiles returns null for an unreadable
                // directory, and the safe call then skips it.
                root.listFiles()?.forEach { file ->
                    if (file.isFile && (file.name.equals("Mcd001.ps2", ignoreCase = true) || file.name.equals("Mcd002.ps2", ignoreCase = true) || file.name.endsWith(".ps2", ignoreCase = true))) {
                        // The .ps2 suffix test alone decides the match, since both exact card
                        // names also end in .ps2; for example, Mcd002.PS2 and backup.ps2 are both
                        // collected.
                        mcdFiles.add(file)
                    }
                }
            }
        }
        return mcdFiles.distinctBy { it.absolutePath }
    }

    /**
     * Locate extracted save folders (e.g. BASLUS-21503)
     * or directories containing icon.sys or a BASLUS-21503 entry.
     */
    fun findGodHandSaveFolders(context: Context): List<File> {
        val saveFolders = mutableListOf<File>()
        for (root in getMemoryCardRoots(context)) {
            if (root.exists() && root.isDirectory) {
                root.listFiles()?.forEach { item ->
                    if (item.isDirectory) {
                        // A directory qualifies by name prefix first. Otherwise it qualifies when
                        // it directly contains icon.sys or an entry named BASLUS-21503, so a card
                        // folder such as mc0 holding an extracted save also counts.
                        var isMatch = SAVE_FOLDER_PREFIXES.any { item.name.startsWith(it, ignoreCase = true) }
                        if (!isMatch) {
                            if (File(item, "icon.sys").exists() || File(item, "BASLUS-21503").exists()) {
                                isMatch = true
                            }
                        }
                        if (isMatch) {
                            saveFolders.add(item)
                        }
                    }
                }
            }
        }
        return saveFolders.distinctBy { it.absolutePath }
    }

    /**
     * Returns information about the most recently modified save.
     */
    fun getActiveSaveInfo(context: Context): SaveInfo? {
        // Both searches run in full. The newest candidate of each kind is then compared by
        // modification time.
        val mcdFiles = findMemoryCardFiles(context)
        val saveFolders = findGodHandSaveFolders(context)

        val latestMcd = mcdFiles.maxByOrNull { it.lastModified() }
        val latestSaveFolder = saveFolders.maxByOrNull { it.lastModified() }

        if (latestMcd == null && latestSaveFolder == null) return null

        // A missing kind counts as time 0, so it loses against any real file time.
        val mcdTime = latestMcd?.lastModified() ?: 0L
        val folderTime = latestSaveFolder?.lastModified() ?: 0L

        // Ties go to the card image: with both at time 1000, mcdTime >= folderTime picks the .ps2
        // file.
        return if (latestMcd != null && mcdTime >= folderTime) {
            SaveInfo(
                folderName = latestMcd.name,
                lastModified = latestMcd.lastModified(),
                totalBytes = latestMcd.length(),
                fileCount = 1,
                path = latestMcd.absolutePath,
                isRawMemoryCard = true
            )
        } else if (latestSaveFolder != null) {
            var totalBytes = 0L
            var fileCount = 0
            // walkTopDown also visits the folder itself and its subfolders, but only regular files
            // add to the totals. A folder with files of 500 and 100 bytes in nested subfolders
            // reports 600 bytes in 2 files.
            latestSaveFolder.walkTopDown().forEach { file ->
                if (file.isFile) {
                    totalBytes += file.length()
                    fileCount++
                }
            }
            SaveInfo(
                folderName = latestSaveFolder.name,
                lastModified = latestSaveFolder.lastModified(),
                totalBytes = totalBytes,
                fileCount = fileCount,
                path = latestSaveFolder.absolutePath,
                isRawMemoryCard = false
            )
        } else null
    }

    /**
     * Returns the backup directory, creating it if needed.
     */
    fun getBackupDirectory(context: Context): File {
        // Backups live under the external files dir, not filesDir. listLocalBackups and
        // exportSaveToZip expect the directory to exist after this call.
        val dir = File(context.getExternalFilesDir(null), "save_backups")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun listLocalBackups(context: Context): List<File> {
        val dir = getBackupDirectory(context)
        // Returns only .zip files directly in the backup directory, newest first; a null listFiles
        // result yields an empty list.
        return dir.listFiles { f -> f.isFile && f.name.endsWith(".zip", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * Export current PS2 memory card files to a time-stamped .zip archive.
     */
    fun exportSaveToZip(context: Context): Pair<Boolean, String> {
        // Any exception from searching or archiving becomes a false result carrying the exception
        // message. The early return for no data also yields false.
        return try {
            val mcdFiles = findMemoryCardFiles(context)
            val saveFolders = findGodHandSaveFolders(context)

            if (mcdFiles.isEmpty() && saveFolders.isEmpty()) {
                return Pair(false, "No PS2 save data found (Mcd001.ps2 or save folders). Please save game in-game first.")
            }

            // The timestamp has one-second resolution, and Locale.US keeps its digits ASCII. Two
            // exports within the same second get the same name, and the second overwrites the
            // first.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val backupDir = getBackupDirectory(context)
            val zipFile = File(backupDir, "GodHand_SaveBackup_$timestamp.zip")

            // Names already archived: a card or save file found under several roots goes in
            // once, from the first root searched.
            val entryNames = mutableSetOf<String>()
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                // Archive Mcd files
                for (mcd in mcdFiles) {
                    // Card images go in at the archive root under their bare names, which is where
                    // the import looks for .ps2 entries. ZipOutputStream refuses a duplicate
                    // entry name, so a later card of the same name is skipped.
                    if (!entryNames.add(mcd.name)) continue
                    val entry = ZipEntry(mcd.name)
                    // The entry time carries the source file's timestamp into the archive.
                    entry.time = mcd.lastModified()
                    zos.putNextEntry(entry)
                    FileInputStream(mcd).use { fis ->
                        fis.copyTo(zos)
                    }
                    zos.closeEntry()
                }

                // Archive save folders
                for (saveFolder in saveFolders) {
                    // Paths are made relative to the folder's parent so each entry keeps the
                    // folder name as its first segment. For example, root/SAVEDIR/icon.sys becomes
                    // SAVEDIR/icon.sys, which the import then writes under godhand_cache and
                    // godhand_cache/mc0.
                    val parentDir = saveFolder.parentFile ?: saveFolder
                    saveFolder.walkTopDown().forEach { file ->
                        if (file.isFile) {
                            // Zip entry names use forward slashes, so any backslash separator is
                            // converted.
                            val relativePath = file.relativeTo(parentDir).path.replace('\\', '/')
                            // The import writes each folder under two roots; one copy is kept.
                            if (!entryNames.add(relativePath)) return@forEach
                            val entry = ZipEntry(relativePath)
                            entry.time = file.lastModified()
                            zos.putNextEntry(entry)
                            FileInputStream(file).use { fis ->
                                fis.copyTo(zos)
                            }
                            zos.closeEntry()
                        }
                    }
                }
            }
            // Copy generated ZIP to the public Downloads folder
            try {
                // This second stage has its own catch. A failure to write to shared Downloads
                // still returns success with the private archive path.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val targetDir = File(downloadsDir, "GodHand_Saves")
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
                val publicZipFile = File(targetDir, zipFile.name)
                zipFile.copyTo(publicZipFile, overwrite = true)

                // Also export the raw Mcd001.ps2 memory card image
                val mcdToExport = mcdFiles.find { it.name.equals("Mcd001.ps2", ignoreCase = true) } ?: mcdFiles.firstOrNull()
                // Prefers a card named Mcd001.ps2, otherwise the first card found. Whatever its
                // real name, it is written as Mcd001.ps2, replacing the previous export, plus a
                // timestamped copy that is kept.
                if (mcdToExport != null) {
                    val publicRawMcdFile = File(targetDir, "Mcd001.ps2")
                    mcdToExport.copyTo(publicRawMcdFile, overwrite = true)
                    
                    val publicRawMcdTimestampedFile = File(targetDir, "Mcd001_backup_$timestamp.ps2")
                    mcdToExport.copyTo(publicRawMcdTimestampedFile, overwrite = true)
                }
            } catch (e: Exception) {
                // Ignore copy errors
            }

            // The returned path is the private archive, which callers can pass to shareSaveZip or
            // restoreBackup.
            Pair(true, zipFile.absolutePath)
        } catch (e: Exception) {
            Pair(false, "Failed to export save: ${e.message}")
        }
    }

    /**
     * Share Generated Backup ZIP
     */
    fun shareSaveZip(context: Context, zipFile: File) {
        try {
            // The authority is the package name plus .fileprovider. If no matching provider covers
            // this path, getUriForFile throws and the share is silently skipped.
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                zipFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Up PS2 Save Backup")
                putExtra(Intent.EXTRA_TEXT, "Up PS2 static recomp save backup archive.")
                // Lets the receiving app read the content URI without holding any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(shareIntent, "Share or Save Backup Archive")
            // NEW_TASK allows starting the chooser from a non-Activity context such as the
            // application context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Import a User-Selected Memory Card File (.ps2) or Backup (.zip)
     */
    fun importSaveFromZip(context: Context, uri: Uri): Pair<Boolean, String> {
        return try {
            // Raw images go to filesDir and are mirrored into godhand_cache. Extracted folder
            // files go to both godhand_cache and godhand_cache/mc0, and the finders scan all of
            // these roots.
            val mcdFile = File(context.filesDir, "Mcd001.ps2")
            val targetDir = File(context.filesDir, "godhand_cache")
            val secondaryMc0Dir = File(context.filesDir, "godhand_cache/mc0")
            
            if (!targetDir.exists()) targetDir.mkdirs()
            if (!secondaryMc0Dir.exists()) secondaryMc0Dir.mkdirs()

            // The provider's display name decides the branch. If the query fails or has no name
            // column, the URI's last path segment is used; with no name at all, the zip branch is
            // taken.
            val fileName = try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) cursor.getString(nameIndex) else null
                    } else null
                }
            } catch (e: Exception) {
                null
            } ?: (uri.lastPathSegment ?: "")

            // Only the name is checked, not the content. A picked file named card.ps2 is saved as
            // filesDir/Mcd001.ps2, replacing any existing card there.
            if (fileName.endsWith(".ps2", ignoreCase = true)) {
                try {
                    // A null stream returns a failure from the whole method before anything is
                    // written.
                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(mcdFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    } ?: return Pair(false, "Could not open selected memory card file stream.")
                    
                    // The cache copy is optional; if it fails, the result is still success.
                    try {
                        val cacheMcdFile = File(targetDir, "Mcd001.ps2")
                        mcdFile.copyTo(cacheMcdFile, overwrite = true)
                    } catch (e: Exception) { }
                    
                    // The size is reported in units of 1024×1024 bytes, so a 2,621,440-byte image
                    // shows as 2.50.
                    val sizeMb = mcdFile.length() / (1024.0 * 1024.0)
                    return Pair(true, "Successfully imported PS2 Memory Card (${String.format(Locale.US, "%.2f", sizeMb)} MB) to Mcd001.ps2!")
                } catch (e: Exception) {
                    return Pair(false, "Memory card import failed: ${e.message}")
                }
            }

            var extractedCount = 0
            var importedMcd = false
            
            // Entries are read in stream order. Each .ps2 entry goes flat into filesDir, and every
            // other file goes to the two folder targets.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                java.util.zip.ZipInputStream(BufferedInputStream(inputStream)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Separators are normalised and leading slashes stripped, so
                            // /mc0/SAVE/icon.sys becomes mc0/SAVE/icon.sys and mc0\SAVE\x becomes
                            // mc0/SAVE/x.
                            var entryName = entry.name.replace('\\', '/').trimStart('/')
                            if (entryName.endsWith(".ps2", ignoreCase = true)) {
                                // Any directory part is dropped, so SAVES/Mcd001.ps2 lands at
                                // filesDir/Mcd001.ps2 and overwrites an existing card of that
                                // name.
                                val cleanName = if (entryName.contains('/')) {
                                    entryName.substringAfterLast('/')
                                } else {
                                    entryName
                                }
                                val targetMcdFile = File(context.filesDir, cleanName)
                                FileOutputStream(targetMcdFile).use { outputStream ->
                                    zis.copyTo(outputStream)
                                }
                                try {
                                    val cacheMcdFile = File(targetDir, targetMcdFile.name)
                                    targetMcdFile.copyTo(cacheMcdFile, overwrite = true)
                                } catch (e: Exception) { }
                                // importedMcd changes only the final message, not which entries
                                // are written.
                                extractedCount++
                                importedMcd = true
                            } else {
                                // A leading mc0/ is removed so an archive laid out as mc0/SAVE/...
                                // does not end up as godhand_cache/mc0/mc0/SAVE/... in the
                                // secondary copy.
                                if (entryName.startsWith("mc0/", ignoreCase = true)) {
                                    entryName = entryName.substring(4)
                                }
                                
                                // The containment test requires a separator after the directory
                                // path, so a sibling such as godhand_cache_old is not treated as
                                // inside godhand_cache. Rejected entries are neither written nor
                                // counted.
                                val targetFile = File(targetDir, entryName)
                                val secondaryTargetFile = File(secondaryMc0Dir, entryName)
                                // Skip entries that would resolve outside the save directories
                                if (targetFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator) &&
                                    secondaryTargetFile.canonicalPath.startsWith(secondaryMc0Dir.canonicalPath + File.separator)) {
                                    targetFile.parentFile?.mkdirs()
                                    secondaryTargetFile.parentFile?.mkdirs()
                                    
                                    // The entry is read once into memory and written to both
                                    // locations, because the zip stream cannot be rewound for a
                                    // second copy.
                                    val bytes = zis.readBytes()
                                    targetFile.writeBytes(bytes)
                                    secondaryTargetFile.writeBytes(bytes)
                                    
                                    extractedCount++
                                }
                            }
                        }
                        // closeEntry skips any unread bytes, such as those of a rejected entry,
                        // before nextEntry advances.
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } ?: return Pair(false, "Could not open selected save file stream.")

            // A zip whose entries were all directories or all rejected reports failure even though
            // the stream opened.
            if (extractedCount > 0) {
                // When any card image was restored, the message mentions only that, even if folder
                // files were also extracted.
                val typeMsg = if (importedMcd) "PS2 memory card image restored!" else "$extractedCount save file(s) restored!"
                Pair(true, "Successfully imported save data: $typeMsg")
            } else {
                Pair(false, "Selected ZIP contained no valid save files or .ps2 images.")
            }
        } catch (e: Exception) {
            Pair(false, "Import failed: ${e.message}")
        }
    }

    /**
     * Restore Local Backup File
     */
    fun restoreBackup(context: Context, backupZip: File): Pair<Boolean, String> {
        // Goes through the same URI-based import, so the archive's name decides the .ps2 or zip
        // branch just as for a picked file.
        val uri = Uri.fromFile(backupZip)
        return importSaveFromZip(context, uri)
    }
}
