package com.example.usbtest

// Key function that yields no key for any item.
object ItemsNullKey : (Any?) -> Any? {
    /**
     * A single shared instance is enough because it holds no state.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
