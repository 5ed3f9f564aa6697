package jp.ne.telronor.voice.utils

import android.content.res.Resources
import android.content.res.TypedArray

object ResourceUtils {
    private val TAG = ResourceUtils::class.java.simpleName

    /**
     * Helper method to load resource ids from a TypedArray,
     * recycling the TypedArray when finished.
     * @param arrayId xml resource id of a typed array
     * @param resources resources of the current context for loading `arrayId` from
     * @return int[] array of the resource ids in `arrayId`
     */
    fun getResourceIds(resources: Resources, arrayId: Int): IntArray {
        val array: TypedArray = resources.obtainTypedArray(arrayId)
        try {
            val ids = IntArray(array.length())
            for (j in ids.indices) {
                // Entries that are not resource references come back as 0.
                ids[j] = array.getResourceId(j, 0)
            }
            return ids
        }
        finally {
            // Recycling in finally frees the array even if reading throws, so it must not be used
            // afterwards.
            array.recycle()
        }
    }
}
