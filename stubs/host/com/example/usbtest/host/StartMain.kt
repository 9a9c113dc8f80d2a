/*
 * The start of MainActivity, with the host's part done here: a stand-in stick built from the folder
 * -Dstick, with product name -Dproduct and product id -Dpid, is plugged in, the app starts, and the
 * texts on screen are printed and a PNG of it written to -Dpng (target/start.png).
 * Not a test: run it as the README says.
 */
package com.example.usbtest.host

import com.example.usbtest.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @Test
    fun start() {
        System.getProperty("stick")?.let {
            UsbStick.plug(RuntimeEnvironment.getApplication(), File(it), System.getProperty("product"),
                System.getProperty("pid", "0").toInt())
        }
        Screen.track()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("---- screen ----\n" + Screen.texts().joinToString("\n"))
        val png = File(System.getProperty("png", "target/start.png"))
        Screen.png(activity, png)
        println("---- screenshot: $png")
    }
}
