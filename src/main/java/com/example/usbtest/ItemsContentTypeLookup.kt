package com.example.usbtest

/**
 * Turns an item-based contentType function into an index-based one. Indexes must lie within items.
 */
class ItemsContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val contentType: (Any?) -> Any? = contentType
    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
