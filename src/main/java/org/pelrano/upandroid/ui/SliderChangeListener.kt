/*
 * Maps SeekBar progress onto a range starting at min, shows it with the unit suffix, and passes
 * the value on only for changes the user makes.
 */
package org.pelrano.upandroid.ui

import android.widget.SeekBar
import android.widget.TextView

class SliderChangeListener(
    private val min: Int,
    private val tvVal: TextView,
    private val unit: String,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress counts from 0, so min 5 and progress 3 give 8.
        val actual = min + progress
        tvVal.text = "$actual$unit"
        if (fromUser) onChange(actual)
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
