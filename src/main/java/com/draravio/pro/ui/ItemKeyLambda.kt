/*
 * Maps a list index to the key function's result for that item.
 */
package com.draravio.pro.ui

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
