/*
 * The launcher menu from layout activity_main: Play builds the game cache from a picked disc image
 * or folder through IsoCacheProcessor, showing each CacheProgress in the badge and a LogConsoleView,
 * then starts GameActivity. Settings opens SettingsDialog (a long press opens ControlsDialog),
 * Telegram opens the project's link and Quit closes the app.
 */
package org.pelrano.upandroid

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.pelrano.upandroid.databinding.ActivityMainBinding
import org.pelrano.upandroid.ui.ControlsDialog
import org.pelrano.upandroid.ui.LogConsoleView
import org.pelrano.upandroid.ui.SettingsDialog

/**
 * Every Play, Settings and build path reads `binding` and `processor`, so both must be set in
 * onCreate before any listener can fire.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * MainActivityTest compares the started view intent's data with this constant, so it must
         * stay public.
         */
        const val TELEGRAM_URL = "https://t.me/upandroid"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * A single instance serves the whole activity; both the badge text and the Play branch ask it
     * whether the cache is ready.
     */
    private lateinit var processor: IsoCacheProcessor
    private lateinit var logConsole: LogConsoleView
    /**
     * Set only while the settings dialog opened from this menu is showing, and cleared by its
     * dismiss listener. A save picked after the dialog is closed still shows its toast but
     * refreshes nothing.
     */
    private var menuSettingsDialog: SettingsDialog? = null

    // A null uri means the picker was cancelled and nothing changes.
    private val pickDiscImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) buildCache(uri, isDirectory = false)
    }
    /**
     * The folder picker returns a tree uri, so buildCache is told `isDirectory = true` and copies
     * a folder rather than reading one image file.
     */
    private val pickDiscFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) buildCache(uri, isDirectory = true)
    }
    private val importSaveLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The result's first element is discarded, so success and failure reach the user the
            // same way, as the toast message.
            val (_, message) = SaveManager.importSaveFromZip(this, uri)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            // Refreshing lets the open dialog show the imported save at once, without being
            // reopened.
            menuSettingsDialog?.refreshActiveTab()
        }
    }

    /**
     * Order matters here: processor must exist before showCacheState reads it, and the console is
     * added after setContentView so it lies over the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MenuSound.init(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        processor = IsoCacheProcessor(this)

        // The console starts hidden and only becomes visible once a cache build begins. Its height
        // is 140 dp in pixels, so at density 3 it is 420 px, pinned to the top.
        logConsole = LogConsoleView(this).apply { visibility = View.GONE }
        val density = resources.displayMetrics.density
        binding.root.addView(logConsole, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, (140 * density).toInt(), Gravity.TOP
        ))

        binding.godHandTitleText.text = getString(R.string.app_name)
        binding.godHandSubtitleText.text = "Android port launcher"
        showCacheState()

        binding.btnMenuPlay.setOnClickListener { MenuSound.play(this, "confirm"); onPlay() }
        binding.btnMenuSettings.setOnClickListener { MenuSound.play(this, "click"); openSettings() }
        binding.btnMenuSettings.setOnLongClickListener {
            MenuSound.play(this, "click")
            // The dialog's own close callback needs the dialog object, hence the lateinit local
            // that is assigned before the lambda can run.
            lateinit var controls: ControlsDialog
            controls = ControlsDialog(this) { controls.dismiss() }
            controls.show()
            // Returning true consumes the long press, so the plain click (Settings) does not also
            // fire.
            true
        }
        binding.btnMenuTelegram.setOnClickListener {
            MenuSound.play(this, "click")
            // When no installed app handles the view intent, the exception becomes a toast instead
            // of a crash.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL)))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No app can open $TELEGRAM_URL", Toast.LENGTH_LONG).show()
            }
        }
        binding.btnMenuQuit.setOnClickListener { MenuSound.play(this, "back"); finish() }
    }

    /**
     * This is called only from onCreate. After a build the badge keeps the last progress text
     * until the activity is created again.
     */
    private fun showCacheState() {
        binding.tvBottomBadge.text = if (processor.isCacheReady()) "● Game data ready" else "○ Game data not found: tap PLAY to select it"
    }

    /**
     * With a ready cache the disc is opened and the game starts with no chooser. Otherwise item 0
     * opens the file picker for any MIME type and item 1 opens the folder picker with no start
     * location.
     */
    private fun onPlay() {
        if (processor.isCacheReady()) {
            processor.openDiscForGame()
            startActivity(Intent(this, GameActivity::class.java))
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Select the game data")
            .setItems(arrayOf("Disc image file (.iso)", "Extracted disc folder")) { _, which ->
                if (which == 0) pickDiscImage.launch(arrayOf("*/*")) else pickDiscFolder.launch(null)
            }
            .show()
    }

    /**
     * Play stays disabled for the whole build, so a second build cannot start over the first. The
     * block runs in lifecycleScope, so it stops with the activity.
     */
    private fun buildCache(uri: Uri, isDirectory: Boolean) {
        logConsole.visibility = View.VISIBLE
        binding.btnMenuPlay.isEnabled = false
        lifecycleScope.launch {
            // The progress callback may come from any thread, so each update is posted as its own
            // main-thread coroutine. An error shows its log line; other updates show stage and
            // percent, for example "Caching SYSTEM.CNF • 40%".
            val ok = processor.processAndOptimizeGameSource(uri, isDirectory) { progress ->
                lifecycleScope.launch(Dispatchers.Main) {
                    binding.tvBottomBadge.text = if (progress.isError) progress.logLine
                        else "${progress.stageTitle} • ${progress.percent}%"
                    logConsole.appendLog(progress.logLine)
                }
            }
            // Back on the main thread, after the progress posts above.
            binding.btnMenuPlay.isEnabled = true
            // On failure the menu stays, with the error left in the badge and the console, and
            // Play can be tapped again.
            if (ok) startActivity(Intent(this@MainActivity, GameActivity::class.java))
        }
    }

    /**
     * Each opening gets a fresh SettingsRepository. The import request is routed to the activity's
     * launcher, whose result comes back through menuSettingsDialog.
     */
    private fun openSettings() {
        val dialog = SettingsDialog(
            this,
            SettingsRepository(this),
            isMidGame = false,
            onImportSaveRequested = { importSaveLauncher.launch(arrayOf("*/*")) }
        )
        dialog.setOnDismissListener { menuSettingsDialog = null }
        dialog.show()
        // The reference is stored after show; the dismiss listener set just above clears it again.
        menuSettingsDialog = dialog
    }
}
