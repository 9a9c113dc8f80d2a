package com.example.usbtest

import com.example.usbtest.host.Screen
import com.example.usbtest.host.ShadowStickUsbManager
import com.example.usbtest.host.UsbStick
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowUsbManager
import java.io.File
import java.nio.file.Files

const val ECO = 1797       // ECO, RS_485, WiFi, CO2, Display
const val GW_MQTT = 2051   // gateway, RS_485, Ethernet
const val GW_BT_CLOUD = 2130 // gateway, Ethernet, BT, RelCloud
const val DWT = 3075       // DWT-IVIT, RS_485, Ethernet

/** A stick folder: settings.txt on partition 0 (FAT32), the given files on partition 1 (FAT16). */
fun stickFolder(settings: String, vararg files: Pair<String, String>): File {
    val dir = Files.createTempDirectory("stick").toFile()
    File(dir, "0").mkdirs()
    File(dir, "0/settings.txt").writeText(settings, charset("windows-1251"))
    File(dir, "1-fat16").mkdirs()
    files.forEach { (name, text) -> File(dir, "1-fat16/$name").apply { parentFile!!.mkdirs() }.writeText(text) }
    return dir
}

val exampleStick = File("examples/stick")

/** Plugs a stick (or none) in and starts the app as its launcher would. */
fun start(folder: File?, product: String? = "ECO_set", pid: Int = ECO, permission: Boolean = false): MainActivity {
    ShadowStickUsbManager.grant = true
    if (folder != null) UsbStick.plug(RuntimeEnvironment.getApplication(), folder, product, pid, permission)
    Screen.track()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screen.idle() }
}

fun unplugAll() {
    UsbStick.unplug(RuntimeEnvironment.getApplication())
    ShadowUsbManager.reset()
}

fun stickText() = UsbStick.current!!.read(0, "settings.txt")!!
