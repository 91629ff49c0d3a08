/*
 * Key function that ignores its item and always returns null.
 */
package com.draravio.pro.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
