/*
 * Stand-ins for Android's USB host side under Robolectric: the connection to the stand-in stick
 * (UsbStick.current), and the USB permission dialog, which grants (or refuses, when told to) and
 * then sends the caller's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
package com.example.usbtest.host

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbDeviceConnection::class)
class ShadowStickConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun claimInterface(intf: android.hardware.usb.UsbInterface?, force: Boolean) = UsbStick.current != null

    @Implementation
    override fun releaseInterface(intf: android.hardware.usb.UsbInterface?) = true

    /** GET MAX LUN: one logical unit. */
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (UsbStick.current == null) return -1
        if (buffer != null && length > 0) buffer[0] = 0
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val stick = UsbStick.current ?: return -1
        return if (endpoint.direction == android.hardware.usb.UsbConstants.USB_DIR_IN) stick.bulkIn(buffer, offset, length)
        else stick.bulkOut(buffer, offset, length)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}

@Implements(UsbManager::class)
class ShadowStickUsbManager : ShadowUsbManager() {

    /**
     * The permission dialog answers later on the main thread, as the user's tap would.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        Handler(Looper.getMainLooper()).post {
            if (grant) grantPermission(device)
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant))
        }
    }

    companion object {
        /** What the user answers in the permission dialog. */
        var grant = true
    }
}
