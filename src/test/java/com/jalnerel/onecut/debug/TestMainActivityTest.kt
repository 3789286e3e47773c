/*
 * Checks that the buttons TestMainActivity shows start the play test screens: child 0 opens
 * TestPlayTestActivity and child 1 TestPlayAudioTestActivity.
 */
package com.jalnerel.onecut.debug

import android.view.ViewGroup
import com.jalnerel.onecut.test.TestMainActivity
import com.jalnerel.onecut.test.TestPlayAudioTestActivity
import com.jalnerel.onecut.test.TestPlayTestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestMainActivityTest {

    @Test
    fun buttonsOpenThePlayTests() {
        val activity = Robolectric.buildActivity(TestMainActivity::class.java).setup().get()
        // android.R.id.content holds the view given to setContentView, so child 0 is the layout's
        // root and its children are the buttons in order.
        val buttons = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        buttons.getChildAt(0).performClick()
        assertEquals(TestPlayTestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        buttons.getChildAt(1).performClick()
        assertEquals(TestPlayAudioTestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
