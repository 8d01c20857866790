/*
 * Turns a per-item function into an index-based lookup over a fixed list.
 */
package syvitec.android.ui.screens

class AssignmentItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
