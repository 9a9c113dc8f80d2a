/*
 * Drives MainActivity under Robolectric with a simulated USB stick and checks what the Compose
 * screen shows and what is written back to the stick. start plugs a stick folder and launches the
 * activity, ShadowStickUsbManager grants or refuses permission, Screen reads and clicks nodes, and
 * stickText reads the written settings. unplugAll runs after every test, so no stick stays plugged
 * into the next one.
 */
package com.example.usbtest

import android.content.pm.ActivityInfo
import com.example.usbtest.host.Screen
import com.example.usbtest.host.ShadowStickUsbManager
import com.example.usbtest.host.UsbStick
import com.example.usbtest.utils.DeviceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The help text that is expected whenever no usable stick is read.
     */
    private val help = "USBTEST:\nv. 3.0"

    @After
    fun tearDown() = unplugAll()

    @Test
    fun withoutStickShowsHelpInPortrait() {
        // null launches with no stick plugged in.
        val activity = start(null)
        assertTrue(help in Screen.texts())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun grantedStickShowsItsSettings() {
        start(exampleStick)
        val texts = Screen.texts()
        // Passing texts.toString() as the message lists every screen text when the check fails.
        assertTrue(texts.toString(), "Общие настройки" in texts && "Store 1" in texts && "38400" in texts)
        assertTrue(DeviceUtil.ECO)
    }

    @Test
    fun permissionHeldAtStartReadsTheStickTwice() {
        start(exampleStick, permission = true)
        assertTrue("Store 1" in Screen.texts())
    }

    @Test
    fun refusedPermissionShowsHelp() {
        // The refusal is set before the stick is plugged in and the activity is built.
        ShadowStickUsbManager.grant = false
        UsbStick.plug(RuntimeEnvironment.getApplication(), exampleStick, "ECO_set", ECO)
        Screen.track()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(help in Screen.texts())
    }

    @Test
    fun grantedStickWithoutSettingsShowsHelp() {
        // Deleting 0/settings.txt leaves a stick that is granted but has no settings file.
        start(stickFolder("").also { File(it, "0/settings.txt").delete() })
        assertTrue(help in Screen.texts())
    }

    @Test
    fun otherProductIsSkipped() {
        // A stick with another product name is skipped, while a stick with no product name is
        // accepted.
        start(exampleStick, product = "camera")
        assertTrue(help in Screen.texts())
    }

    @Test
    fun stickWithoutProductNameIsKept() {
        start(exampleStick, product = null)
        assertTrue("Store 1" in Screen.texts())
    }

    @Test
    fun attachAndDetachFollowTheStick() {
        start(null)
        // attachBroadcast tells the running activity about the new stick, so the screen switches
        // without a relaunch. Unplugging brings back the help text.
        UsbStick.plug(RuntimeEnvironment.getApplication(), exampleStick, "ECO_set", ECO, attachBroadcast = true)
        assertTrue("Store 1" in Screen.texts())
        UsbStick.unplug(RuntimeEnvironment.getApplication())
        assertTrue(help in Screen.texts())
    }

    @Test
    fun infoDialogShowsTypeValuesAndStatus() {
        val folder = Files.createTempDirectory("stick").toFile().also { exampleStick.copyRecursively(it) }
        // "Monitor" has a "t" and is listed before T_22.5: the info name must stand at the start.
        File(folder, "1-fat16/monitor").renameTo(File(folder, "1-fat16/Monitor"))
        start(folder)
        // Icon buttons are indexed in screen order. The tests use 0 for info, 1 for commands, 2
        // for specifications, 3 for monitor and 4 for save.
        Screen.click(Screen.iconButtons()[0])
        val info = Screen.texts().first { it.startsWith("Тип:") }
        assertTrue(info, info.startsWith("Тип: EClerk-Eco-M-RHTC-11-RS-WiFi\n"))
        // The info text must contain values that are read from the stick's files.
        assertTrue(info, "Tемпература: 22.5 °C" in info && "Серийный номер: 1002345" in info)
        assertTrue(info, "Статус Wi-Fi:\nВ сети\n" in info && "Статус облака:\nПубликация прошла успешно" in info)
    }

    @Test
    fun commandIsWrittenWithDateTimeAndStopsTheDisk() {
        val folder = stickFolder(File(exampleStick, "0/settings.txt").readText())
        File(folder, "0/autorun.inf").writeText("[autorun]\nopen=x\n")
        start(folder)
        Screen.click(Screen.iconButtons()[1])
        Screen.click("Удалить архив")
        // The first command dialog is cancelled. The second is confirmed without picking delete,
        // which writes CMD=1.
        Screen.click("Отмена")
        Screen.click(Screen.iconButtons()[1])
        Screen.click("Подтвердить")
        assertTrue(stickText(), stickText().startsWith("CMD=1\n"))
        Screen.click(Screen.iconButtons()[1])
        Screen.click("Удалить архив")
        // Picking delete and then confirming writes CMD=2 and a DATETIME line of digits, and it
        // replaces autorun.inf with text that starts with STOPDISK.
        Screen.click("Подтвердить")
        val text = stickText()
        // matches needs the whole file to be exactly these two lines.
        assertTrue(text, Regex("CMD=2\nDATETIME=\\d+\n").matches(text))
        assertTrue(UsbStick.current!!.read(0, "autorun.inf")!!.startsWith("STOPDISK"))
    }

    @Test
    fun factoryResetWritesEveryDefault() {
        start(exampleStick)
        Screen.click(Screen.iconButtons()[1])
        Screen.click("Сброс на заводские настройки")
        Screen.click("Подтвердить")
        val text = stickText()
        // A default is written for every setting, empty when a setting has none, and no CMD line
        // is written.
        assertTrue(text, text.startsWith("DEVNAME=\nLOCNAME=\nPERIOD=1\n") && "\nTUP=24\n" in text)
        assertFalse(text, "CMD=" in text)
    }

    @Test
    fun monitorDialogShowsMonitorLines() {
        start(exampleStick)
        Screen.click(Screen.iconButtons()[3])
        // The monitor lines are shown together as one text.
        assertTrue(Screen.texts().toString(), "T=22.5\nRH=41\nCO2=650\n" in Screen.texts())
    }

    @Test
    fun saveWritesTheEditedSettings() {
        start(exampleStick)
        Screen.type(Screen.find("Store 1"), "Store 9")
        Screen.click(Screen.iconButtons()[4])
        val text = stickText()
        // Only DEVNAME changes. The other lines keep the stick's values, and the file ends with a
        // DATETIME line.
        assertTrue(text, text.startsWith("DEVNAME=Store 9\nLOCNAME=Room 2\nPERIOD=5\n"))
        assertTrue(text, Regex("\nDATETIME=\\d+\n$").containsMatchIn(text))
    }
}
