package org.pelrano.upandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun menuShowsItsViewsAndQuitFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = activity.findViewById<android.widget.TextView>(R.id.god_hand_title_text)!!
        assertEquals(activity.getString(R.string.app_name), binding.text.toString())
        activity.findViewById<android.view.View>(R.id.btn_menu_quit)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
