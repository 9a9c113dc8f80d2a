/*
 * Supplies a content-type function that returns null for every item.
 */
package com.example.usbtest

val DefaultContentType = { _: Any? -> null }
