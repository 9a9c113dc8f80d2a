/*
 * Maps a list index to the key of that list's item.
 */
package com.example.usbtest

class ItemKeyFunction(private val key: (Any) -> Any, private val items: List<Any>):
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
