/*
 * A standalone JVM entry point that fills a HashMap with six integer keys, four of them sharing
 * one value, and prints every entry twice.
 */
package jp.ne.telronor.voice.utils

import java.util.HashMap

object FeelUnit {

    @JvmStatic
    fun main(args: Array<String>) {

        val map = HashMap<Int, String>()
        map.put(0, "キー1の値")
        map.put(1, "キー2の値")
        map.put(2, "キー3の値")
        map.put(3, "キー3の値")
        map.put(4, "キー3の値")
        map.put(5, "キー3の値")
        map.entries.forEach { (key, value) -> println("$key : $value") }
        for (entry in map.entries) {
            println("${entry.key} : ${entry.value}")
        }

    }

}
