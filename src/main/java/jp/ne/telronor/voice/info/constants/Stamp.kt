/*
 * Builds the list of stamp image file names for one stamp tab. Six private arrays hold the ids of
 * each group in display order. createStampList picks one array by index and wraps each id as a
 * StampsPresent named "stamp_<id>.png". Ids of any kind (plain numbers, gif_, time_, day_) share
 * that same prefix and suffix.
 */
package jp.ne.telronor.voice.info.constants

import jp.ne.telronor.voice.info.keyboard.StampsPresent

/**
 * スタンプ
 */
object Stamp {
    //スタンプ
    private val stamp1Arr: Array<String> = arrayOf(
        "3", "6", "4", "63", "64", "88", "13", "48", "81", "80"
        , "85", "83", "100", "16", "19", "22", "9", "31", "2", "11",
        "50", "7", "60", "12", "10", "20"
    )

    //スタンプ2
    private val stamp2Arr: Array<String> = arrayOf(
        "44",
        "43",
        "41",
        "23",
        "61",
        "62",
        "58",
        "59",
        "38",
        "5",
        "14",
        "27",
        "101",
        "104",
        "82",
        "56",
        "28",
        "18",
        "30",
        "47",
        "51",
        "39",
        "57",
        "45",
        "32",
        "24",
        "8",
    )

    //スタンプ3
    private val stamp3Arr: Array<String> = arrayOf(
        "96",
        "93",
        "99",
        "95",
        "94",
        "90",
        "102",
        "91",
        "gif_3",
        "92",
        "77",
        "78",
        "75",
        "79",
        "gif_5",
        "66",
        "gif_6",
        "84",
        "105",
        "76",
        "97",
        "103",
        "87",
        "86",
        "gif_2",
        "gif_14",
        "gif_13",
        "gif_9",
        "gif_8",
        "gif_10",
        "gif_1",
        "71",
        "74",
        "69",
        "72",
        "73",
        "70",
    )

    //スタンプ4
    private val stamp4Arr: Array<String> = arrayOf(
        "1", "52", "54"
        , "53"
        , "gif_12", "55", "gif_15", "65", "68", "89", "37"
        , "67", "gif_7", "gif_11", "gif_4", "26", "36", "40", "time_34", "time_35"
        , "time_36", "33", "34", "35", "46", "49", "42", "time_37", "time_38"
        , "time_39", "time_40", "time_41", "time_42", "time_43", "time_29", "time_30"
        , "time_31", "time_32", "time_33"
    )

    //スタンプ5
    private val stamp5Arr: Array<String> =
        arrayOf(
            "106", "107", "108", "time_1", "time_2", "time_3", "time_4",
            "time_5", "time_6", "time_7", "time_8", "time_9", "time_10", "time_11", "time_12",
            "time_13", "time_14", "time_15", "time_16", "time_17", "time_18", "time_19", "time_20",
            "time_21", "time_22", "time_23", "time_24", "time_44", "time_45", "time_46", "time_47",
            "time_48", "time_49", "time_50", "time_51", "time_52", "time_53", "time_54", "time_55"
        )

    //スタンプ6
    private val stamp6Arr: Array<String> =
        arrayOf(
            "day_1", "day_2", "day_3", "day_4",
            "day_5", "day_6", "day_7", "day_8", "day_9", "day_10", "day_11", "day_12", "day_13",
            "day_14", "day_15", "day_16", "day_17", "day_18", "day_19", "day_20", "day_21", "day_22",
            "day_23", "day_24", "day_25", "day_26", "day_27", "day_28", "day_29", "day_30", "day_31"
        )

    /**
     * スタンプ 取得
     */
    fun createStampList(idx: Int): MutableList<StampsPresent?> {
        // A new list is made on every call, so a caller may add or remove items without touching
        // the shared arrays.
        val list: MutableList<StampsPresent?> = ArrayList<StampsPresent?>()
        var targetArr: Array<String>
        // Indexes 0 to 5 map to groups 1 to 6. Any other value, negative ones included, falls back
        // to the first group rather than failing.
        when (idx) {
            0 -> targetArr = stamp1Arr
            1 -> targetArr = stamp2Arr
            2 -> targetArr = stamp3Arr
            3 -> targetArr = stamp4Arr
            4 -> targetArr = stamp5Arr
            5 -> targetArr = stamp6Arr
            else -> targetArr = stamp1Arr
        }
        // Array order is kept. For example, idx 1 starts with "stamp_44.png", and idx 2 turns
        // "gif_3" into "stamp_gif_3.png".
        for (temp in targetArr) {
            val stamps = StampsPresent("stamp_$temp.png")
            list.add(stamps)
        }
        // The list length equals the chosen array's length, and it is never empty because every
        // array has entries. Its elements are never null even though the type allows null.
        return list
    }
}
