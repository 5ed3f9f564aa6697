/*
 * Gives each row kind a fixed integer code, and fromInt maps a code back to its kind.
 */
package jp.ne.telronor.voice.ui.adapter

enum class RecyclerType(val int: Int) {
    TOP(0),
    CAST(1),
    MIDDLE(2),
    DIARY(3),
    BOTTOM(4);

    companion object {
        fun fromInt(int: Int): RecyclerType {
            // An unknown code, such as 7, falls back to CAST instead of throwing.
            return RecyclerType.values().firstOrNull { it.int == int } ?: CAST
        }
    }
}
