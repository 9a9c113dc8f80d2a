/*
 * Adds USB identifiers to Device, as strings that default to empty.
 */
package com.example.usbtest.model

abstract class UsbDevice : Device() {
    var vid : String = ""
    var pid : String = ""
    var usbSn : String = ""
    var usbName : String = ""
}
