package com.example.usbtest

import com.example.usbtest.host.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @Test
    fun startsWithoutStickToHelpScreen() {
        Screen.track()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Screen.texts().toString(), "USBTEST:\nv. 3.0" in Screen.texts())
    }
}
