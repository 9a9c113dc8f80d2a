package com.example.usbtest

/**
 * Turns an item-based key function into an index-based one. Indexes must lie within items.
 */
class ItemsKeyLookup(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val key: (Any?) -> Any? = key
    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
