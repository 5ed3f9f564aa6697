/*
 * Holds one row's RecyclerType, which is CAST when built without arguments.
 */
package jp.ne.telronor.voice.ui.adapter

class RecyclerState {
    var type: RecyclerType = RecyclerType.CAST

    constructor(type: RecyclerType) {
        this.type = type
    }

    constructor()
}
