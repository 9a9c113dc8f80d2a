/*
 * Base for the device models, giving each a name that defaults to empty.
 */
package com.example.usbtest.model

abstract class Device {
	var name: String = ""
}
