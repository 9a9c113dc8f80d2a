/*
 * Checks how a pid is parsed into family and feature flags, how setting groups, gateway elements
 * and specifications are built from those flags, and how settings-file lines are parsed into them.
 * Every test writes shared DeviceUtil state, so each one sets its own pid before it asserts
 * anything. The expected titles, names and counts fix the exact order in which groups and elements
 * are built.
 */
package com.example.usbtest

import com.example.usbtest.model.ActionType
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {
    /**
     * The order matters: the groups that createInterface builds differ by pid, so the pid is
     * parsed first.
     */
    private fun device(pid: Int) {
        DeviceUtil.pid = pid
        DeviceUtil.parsePid()
        DeviceUtil.createInterface()
    }

    /**
     * Both helpers return results in list order, so the equality checks also test order.
     */
    private fun titles() = DeviceUtil.groupList.map { it.groupName }
    private fun names(group: Int) = DeviceUtil.groupList[group].list.map { it.name }

    @Test
    fun pidBitsChooseTheFamily() {
        // 3072 is 2048 plus 1024, yet it must report only DWT_IVIT, and pid 1 must report no
        // family.
        val families = mapOf(2048 to "GATEWAY", 1024 to "ECO", 3072 to "DWT_IVIT", 1 to "none")
        for ((pid, family) in families) {
            DeviceUtil.pid = pid
            DeviceUtil.parsePid()
            // singleOrNull gives null when more than one flag is set. A family entry therefore
            // passes only when exactly that flag is set. The "none" entry passes either when no
            // flag is set or when several are.
            assertEquals(family, listOfNotNull("GATEWAY".takeIf { DeviceUtil.GATEWAY }, "ECO".takeIf { DeviceUtil.ECO },
                "DWT_IVIT".takeIf { DeviceUtil.DWT_IVIT }).singleOrNull() ?: "none")
        }
        // mapOf keeps insertion order, so the last pid parsed in the loop is 1. It names no
        // family, and getDeviceName returns "error".
        assertEquals("error", DeviceUtil.getDeviceName())
        DeviceUtil.pid = GW_MQTT
        DeviceUtil.parsePid()
        // The !! throws when a key is missing, so an absent feature fails the test instead of
        // reading as false.
        assertTrue(DeviceUtil.MQTT && DeviceUtil.pidMap["RS_485"]!! && !DeviceUtil.pidMap["BT"]!!)
        DeviceUtil.pid = GW_BT_CLOUD
        DeviceUtil.parsePid()
        assertFalse(DeviceUtil.MQTT)
        // parsePid also stores the pid as a decimal string in the PID entry of infoList.
        assertEquals(GW_BT_CLOUD.toString(), DeviceUtil.infoList.first { it.name == "PID" }.value)
    }

    @Test
    fun deviceNamesFollowTheFlags() {
        // Each name is compared whole, so a change in which flag adds which part of the name fails
        // here.
        val names = mapOf(ECO to "EClerk-Eco-M-RHTC-11-RS-WiFi", 1024 to "EClerk-Eco-M-RHT-01", GW_BT_CLOUD to "GW-Bl/E-1",
            GW_MQTT to "GW-RS/E", DWT to "IVIT-M.-E", 3072 + 128 to "DVT-03.-RS")
        for ((pid, name) in names) {
            DeviceUtil.pid = pid
            DeviceUtil.parsePid()
            assertEquals(name, DeviceUtil.getDeviceName())
        }
    }

    @Test
    fun ecoGroups() {
        device(ECO)
        // The first two groups are pinned exactly. The later two are checked only by containment.
        assertEquals(listOf("Общие настройки", "Настройка сетевых параметров", "Настройка Wi-Fi", "Настройка сигнализации"), titles())
        assertEquals(listOf("DEVNAME", "LOCNAME", "PERIOD", "ASC"), names(0))
        assertEquals(listOf("SLAVEID", "ANSTIME", "BAUDRATE", "PARITY", "STOPBITS"), names(1))
        assertTrue(names(2).containsAll(listOf("WIFI_SSID", "NTP_HOST", "PING_IP", "MQTT_USER", "MQTT_CONTENT")))
        assertTrue(names(3).containsAll(listOf("SPEAKER", "TUP", "RHDOWN", "CO2UP", "CO2TIMEDOWN")))
        // With these bits the list grows to five groups, and the second group starts with IMEI and
        // ICCID.
        device(1024 + 8 + 64)  // LTE and RelCloud
        assertEquals(listOf("Общие настройки", "Настройки ping-запросов", "Настройка синхронизации времени",
            "Настройка подкл. к облаку Garvimex", "Настройка сигнализации"), titles())
        assertEquals(listOf("IMEI", "ICCID", "PING_IP", "PING_NUM"), names(1))
        // first throws when the fourth group has no BUTTON, so this also checks that the button
        // exists.
        assertEquals(ActionType.QrCloud, DeviceUtil.groupList[3].list.first { it.name == "BUTTON" }.action)
    }

    @Test
    fun dwtIvitGroups() {
        device(DWT)
        assertEquals(listOf("Настройка послед. порта", "Настройка TCP/IP"), titles())
        assertEquals(listOf("SERIAL_NUM", "FW_VERSION", "SLAVEID", "ANSTIME", "BAUDRATE", "PARITY", "STOPBITS"), names(0))
        assertEquals(7, DeviceUtil.groupList[0].list.first { it.name == "BAUDRATE" }.choiceList.size)
        // default is kept apart from value.
        assertEquals("0", DeviceUtil.groupList[1].list.first { it.name == "DHCP_MODE" }.default)
    }

    @Test
    fun gatewayGroupsElementsAndSpecifications() {
        device(GW_MQTT)
        assertEquals(listOf("Настройка послед. порта", "Настройка TCP/IP", "Настройка синхронизации времени",
            "Настройка MQTT-клиента", "Опрос устройства № ------------>"), titles())
        assertEquals(listOf("SERIAL_NUM", "MAINFW_VERSION", "ANSTIME", "BAUDRATE", "PARITY", "STOPBITS"), names(0))
        // The header's max of 29 bounds the element selector, which matches the 30 elements
        // indexed 0 to 29.
        assertEquals(29f, DeviceUtil.groupList.last().headSetting!!.max)
        assertEquals(30, DeviceUtil.gtElementList.size)
        // Element setting names carry their index, so element 29 holds ID29 and S29.
        assertEquals(listOf("ID29", "S29"), DeviceUtil.gtElementList[29].list.map { it.name })
        assertEquals(3, SpecUtil.gtSpecList.size)
        // Spec names follow the pattern spec_FIELDquery, so spec 2, query 4 gives 2_TYPE4 and so
        // on.
        assertEquals(listOf("2_TYPE4", "2_FUNC4", "2_ADDR4", "2_QUANTITY4"), SpecUtil.gtSpecList[2].queryList[4].list.map { it.name })
        device(GW_BT_CLOUD)
        assertEquals(listOf("Настройка TCP/IP", "Настройка синхронизации времени", "Настройка подключения к облаку Relsibcloud",
            "Настройки BT", "Опрос устройства № ------------>"), titles())
        // These elements use two-digit indices and start with a QR button, unlike the MQTT
        // gateway's elements.
        assertEquals(listOf("BUTTON", "MAC07", "NAME07", "ZONE07", "SERIAL07"), DeviceUtil.gtElementList[7].list.map { it.name })
        assertEquals(ActionType.QrMacAddress, DeviceUtil.gtElementList[7].list[0].action)
    }

    @Test
    fun parseFileFillsValuesAndMovesInfoOut() {
        device(GW_MQTT)
        // The lines cover a group setting, an element, a spec query, two info fields, a value that
        // contains '=', and a line without '='. None of them may throw.
        FileUtil.parseFile(listOf("ANSTIME=60", "TCPIP_HOST=10.0.0.2", "ID05=9", "1_ADDR2=300", "SERIAL_NUM=77",
            "MAINFW_VERSION=3.1", "MQTT_TOPIC=/a=b", "NOEQUALS"))
        assertEquals("60", DeviceUtil.groupList[0].list.first { it.name == "ANSTIME" }.value)
        assertEquals("9", DeviceUtil.gtElementList[5].list[0].value)
        assertEquals("300", SpecUtil.gtSpecList[1].queryList[2].list.first { it.name == "1_ADDR2" }.value)
        // Only the first '=' splits a line, so the value keeps "/a=b".
        assertEquals("/a=b", DeviceUtil.groupList[3].list.first { it.name == "MQTT_TOPIC" }.value)
        assertEquals("77", DeviceUtil.infoList.first { it.name == "SERIAL" }.value)
        assertEquals("3.1", DeviceUtil.infoList.first { it.name == "VER" }.value)
        assertFalse(names(0).contains("SERIAL_NUM") || names(0).contains("MAINFW_VERSION"))
        device(1024 + 8)  // ECO with LTE
        FileUtil.parseFile(listOf("IMEI=3566", "ICCID=8970", "PERIOD=4"))
        assertEquals("3566", DeviceUtil.infoList.first { it.name == "IMEI" }.value)
        assertEquals("8970", DeviceUtil.infoList.first { it.name == "ICCID" }.value)
        assertEquals(listOf("PING_IP", "PING_NUM"), names(1))
        assertEquals("4", DeviceUtil.groupList[0].list.first { it.name == "PERIOD" }.value)
    }
}
