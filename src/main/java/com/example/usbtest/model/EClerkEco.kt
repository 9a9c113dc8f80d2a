/*
 * USB device model whose extra string fields all default to empty.
 */
package com.example.usbtest.model

class EClerkEco : UsbDevice(){
	var cmd : String = ""
	var sn : String = ""
	var devname : String = ""
	var locname : String = ""
	var period : String = ""
	var shtExt : String = ""
}
