/*
 * Shows a scrolling monospace log in which each appended line gets a timestamp and the view then
 * jumps to the bottom.
 */
package org.pelrano.upandroid.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogConsoleView(context: Context) : ScrollView(context) {
    private val textView = TextView(context).apply {
        typeface = Typeface.MONOSPACE
        textSize = 11f
        setTextColor(0xFF10B981.toInt())
        setPadding(16, 16, 16, 16)
    }

    init {
        addView(textView)
        setBackgroundColor(0xFF090A0F.toInt())
    }

    fun appendLog(line: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        textView.append("[$ts] $line\n")
        // Posting the scroll waits until the appended text has been laid out, so the view reaches
        // the new last line.
        post { fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
