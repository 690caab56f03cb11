/*
 * Passes spinner selections to onSelect, skipping the first callback through a shared mutable flag
 * and dropping every selection while enabled is false.
 */
package org.pelrano.upandroid.ui

import android.view.View
import android.widget.AdapterView
import java.util.concurrent.atomic.AtomicBoolean

class SpinnerSelectListener(
    private val isInitial: AtomicBoolean,
    private val enabled: Boolean,
    private val onSelect: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // The first callback comes from the spinner's initial selection, not the user.
        if (isInitial.get()) { isInitial.set(false); return }
        // Even when disabled, the listener still clears the initial flag above before this check.
        if (enabled) onSelect(pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
