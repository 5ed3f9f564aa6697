/*
 * Wraps one optional image URL for a my-page banner, set through the constructor.
 */
package jp.ne.telronor.voice.info

class MypageBannerInfo(//banner
        var imgUrl: String?) {

}
