// Stand-in for the AlertView library (com.bigkoo.alertview, not served): button click callback.
package com.bigkoo.alertview

interface OnItemClickListener {
    fun onItemClick(o: Any, position: Int)
}
