/*
 * Tests the settings rows under Robolectric. Each test launches MainActivity on a stick, or
 * replaces DeviceUtil.groupList and calls setContent with CreateInterface again. It then clicks,
 * types or scans QR codes through test hosts and checks both the screen and the Setting objects.
 * Because DeviceUtil is shared, each test rebuilds it through start, and unplugAll runs after
 * every test.
 */
package com.example.usbtest

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.usbtest.host.QrCamera
import com.example.usbtest.host.Screen
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType
import com.example.usbtest.utils.DeviceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class SettingsScreenTest {
    /**
     * Gateway lines that cover group settings, element ID03, spec fields 0_DEVNAME and 0_TYPE4,
     * and two info fields.
     */
    private val gatewaySettings = "ANSTIME=60\nBAUDRATE=4\nDHCP_MODE=1\nTCPIP_HOST=10.0.0.2\nMQTT_USER=gw\nID03=17\n" +
            "0_DEVNAME=Pump\n0_TYPE4=2\nSERIAL_NUM=77\nMAINFW_VERSION=3.1\n"
    /**
     * Cloud gateway lines with a login, a password, one MAC and a BT timeout.
     */
    private val cloudSettings = "RELSIBCLOUD_LOGIN=bob\nRELSIBCLOUD_PWD=x\nMAC00=000000000000\nBT_SENSTIMEOUT=3\n"

    @After
    fun tearDown() = unplugAll()

    /**
     * Searches the groups first and then the elements. first throws when neither holds the name.
     */
    private fun setting(name: String) = (DeviceUtil.groupList.flatMap { it.list } +
            DeviceUtil.gtElementList.flatMap { it.list }).first { it.name == name }

    @Test
    fun rowsShowValuesAndEditsReachTheSettings() {
        start(exampleStick)
        assertTrue(Screen.texts().containsAll(listOf("Общие настройки", "Настройка сигнализации", "Store 1", "65")))
        // Clicking the shown choice opens the dropdown, which lists every choice.
        Screen.click("38400")
        assertTrue(Screen.texts().containsAll(listOf("9600", "19200", "57600", "115200")))
        Screen.click("115200")
        // The stored value is the picked index plus min, not the shown text "115200".
        assertEquals("7", setting("BAUDRATE").value)
        Screen.type(Screen.find("65"), "70")
        assertEquals("70", setting("RHUP").value)
        // Switching the first toggleable row on stores "1" in ASC.
        Screen.click(Screen.iconButtons().first { SemanticsProperties.ToggleableState in it.config })
        assertEquals("1", setting("ASC").value)
    }

    @Test
    fun ntpUseGreysTheIpFieldsButPingIp() {
        val activity = start(exampleStick)
        // Replacing groupList and calling setContent again recomposes the screen with only these
        // three rows.
        DeviceUtil.groupList.clear()
        DeviceUtil.groupList.add(SettingGroup("Сеть", mutableListOf(
            Setting("NTP_USE", "NTP", SettingType.Boolean),
            Setting("TCPIP_HOST", "IP", SettingType.IP).apply { value = "10.0.0.2" },
            Setting("PING_IP", "Ping", SettingType.IP).apply { value = "8.8.8.8" })))
        activity.setContent { activity.CreateInterface() }
        fun disabled(text: String) = SemanticsProperties.Disabled in Screen.find(text).config
        assertTrue(!disabled("10.0.0.2"))
        // Turning NTP_USE on sets ipSwitch, which disables every IP field except PING_IP.
        Screen.click(Screen.iconButtons().first { SemanticsProperties.ToggleableState in it.config })
        assertTrue(disabled("10.0.0.2") && !disabled("8.8.8.8"))
    }

    @Test
    fun textRowsKeepTypingAndNumberRowsOfferTheirSeparators() {
        val activity = start(exampleStick)
        DeviceUtil.groupList.clear()
        DeviceUtil.groupList.add(SettingGroup("Поля", mutableListOf(Setting("NOTE", "Заметка", SettingType.Text).apply { value = "a" },
            Setting("HOST", "IP", SettingType.IP).apply { value = "10.0.0.2" },
            Setting("K", "K", SettingType.Float).apply { value = "1.5" },
            Setting("N", "N", SettingType.Integer).apply { value = "7" })))
        activity.setContent { activity.CreateInterface() }
        // Typing into the Text row must reach both the Setting and the screen.
        Screen.type(Screen.find("a"), "abc")
        assertEquals("abc", setting("NOTE").value)
        assertTrue("abc" in Screen.texts())
        fun inputType(text: String): Int {
            // RequestFocus followed by idle lets focus settle. The focused view's input connection
            // then reports the keyboard type that the field asked for.
            Screen.find(text).config[SemanticsActions.RequestFocus].action!!.invoke()
            Screen.idle()
            return EditorInfo().also { activity.window.decorView.findFocus().onCreateInputConnection(it) }.inputType
        }
        // IP and Float fields ask for Decimal, which gives the number class with the decimal flag.
        // Integer asks for Number, which gives the plain number class.
        val decimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        assertEquals(listOf(decimal, decimal, InputType.TYPE_CLASS_NUMBER), listOf("10.0.0.2", "1.5", "7").map(::inputType))
    }

    @Test
    fun gatewaySelectorShowsThePickedElement() {
        start(stickFolder(gatewaySettings), "gw_sets", GW_MQTT)
        val nodes = Screen.nodes()
        // Only a "0" after the selector title is clicked, so a "0" in an earlier row is not.
        val title = nodes.indexOfFirst { Screen.text(it) == "Опрос устройства № ------------>" }
        Screen.click(nodes.drop(title + 1).first { Screen.text(it) == "0" })
        Screen.click("3")
        // elem holds the picked element, and its ID03 value of 17 then appears on screen.
        assertEquals(3, DeviceUtil.elem.value)
        assertTrue(Screen.texts().toString(), "17" in Screen.texts())
    }

    @Test
    fun cloudQrFillsLoginAndPassword() {
        val activity = start(stickFolder(cloudSettings), "gw_sets", GW_BT_CLOUD)
        // The first OK button starts the cloud QR scan.
        Screen.click(Screen.nodes().first { Screen.text(it) == "OK" })
        assertNotNull(QrCamera.opened(activity))
        // The scanned text is split at colons, and its third and fourth fields become the login
        // and the password.
        QrCamera.scan(activity, "relsibcloud.ru:x:alice:pw1")
        assertEquals("alice", setting("RELSIBCLOUD_LOGIN").value)
        assertEquals("pw1", setting("RELSIBCLOUD_PWD").value)
        assertTrue("alice" in Screen.texts())
        // Cancel, missing permission and failure each end with their own toast.
        for ((answer, toast) in listOf<Pair<() -> Unit, String>>({ QrCamera.cancel(activity) } to "Отмена",
            { QrCamera.missingPermission(activity) } to "Не приняты разрешения", { QrCamera.fail(activity) } to "Ошибка")) {
            Screen.click(Screen.nodes().first { Screen.text(it) == "OK" })
            answer()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun sensorQrFillsTheSelectedElement() {
        val activity = start(stickFolder(cloudSettings), "gw_sets", GW_BT_CLOUD)
        // Selecting element 0 makes the sensor scan fill MAC00, NAME00 and SERIAL00.
        DeviceUtil.elem.value = 0
        Screen.click(Screen.nodes().last { Screen.text(it) == "OK" })
        // Both \r\n and \n split the lines. Colons are dropped from the MAC and spaces from the
        // name, so "NAME 1" becomes "NAME1".
        QrCamera.scan(activity, "GARVIMEX\r\nNAME 1\n1234\nAA:BB:CC:DD:EE:FF")
        assertEquals("AABBCCDDEEFF", setting("MAC00").value)
        assertEquals("1234", setting("SERIAL00").value)
        assertEquals("NAME1", setting("NAME00").value)
        Screen.click(Screen.nodes().last { Screen.text(it) == "OK" })
        // A scan with too few lines shows the read-error toast.
        QrCamera.scan(activity, "GARVIMEX\nAA:BB")
        assertEquals("Ошибка считывания QR кода", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun specificationsShowAndGoBackOnSave() {
        start(stickFolder(gatewaySettings), "gw_sets", GW_MQTT)
        // Icon 2 shows the specifications. Saving with icon 4 writes spec, element and group
        // values together.
        Screen.click(Screen.iconButtons()[2])
        val texts = Screen.texts()
        assertTrue(texts.containsAll(listOf("Спецификация 0", "Спецификация 2", "Наименование прибора", "Запрос 4", "Pump")))
        Screen.type(Screen.find("Pump"), "Pump 2")
        Screen.click(Screen.iconButtons()[4])
        val text = stickText()
        assertTrue(text, "\n0_DEVNAME=Pump 2\n" in text && "\n0_TYPE4=2\n" in text && "\nID03=17\n" in text)
    }
}
