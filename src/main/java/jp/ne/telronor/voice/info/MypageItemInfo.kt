/*
 * Pairs an optional title and description for one my-page list item.
 */
package jp.ne.telronor.voice.info

class MypageItemInfo(
        var title: String?, var discript: String?)
{

}
