package com.example.usbtest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class UsbServiceTest {
    @After
    fun tearDown() = unplugAll()

    @Test
    fun textsOfAnyLengthReadBackAsWritten() {
        val usb = start(exampleStick).usbServiceImpl
        val long = "X=" + "a".repeat(9000)
        assertTrue(usb.writeFile(long))
        assertTrue(stickText().startsWith("$long\nDATETIME="))
        assertTrue(usb.writeFile("CMD=1"))
        assertTrue(stickText(), Regex("CMD=1\nDATETIME=\\d+\n").matches(stickText()))
        assertEquals(listOf("CMD=1"), usb.readFile()!!.take(1))
    }

    @Test
    fun gatewayWithBtAndRs485PadsTheFile() {
        val usb = start(stickFolder("ANSTIME=1\n"), "gw_sets", 2048 + 16 + 1).usbServiceImpl
        usb.writeFile("CMD=2")
        assertTrue(Regex("CMD=2\nDATETIME=\\d+\n{201}").matches(stickText()))
    }

    @Test
    fun clearedOrClosedDevice() {
        val usb = start(exampleStick).usbServiceImpl
        usb.closeDevice()
        assertEquals("CMD=0", usb.readFile()!![0])
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try { usb.testRead() } finally { System.setOut(stdout) }
        assertTrue(out.toString(), out.toString().lines().containsAll(listOf("0", "1-fat16")))
        usb.clearDevice()
        assertNull(usb.readFile())
        assertFalse(usb.writeFile("CMD=1"))
        usb.findDevice()
        assertEquals("CMD=0", usb.readFile()!![0])
    }
}
