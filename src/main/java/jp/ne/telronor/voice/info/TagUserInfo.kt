/*
 * Holds one user entry for a per-tag user list, filled entirely by the constructor's init block.
 */
package jp.ne.telronor.voice.info

/*********************************************
 * タグ別ユーザーリストの1ユーザ情報
 */
class TagUserInfo(name: String?, onelinetext: String?, url: String?, isNew: Int, profileCustomerIntro: String, profileCustomerIntroVoiceFile: String, isOnline: Int) {
    //初期宣言
    var name: String? = null
    var url: String? = null
    /**
     * Not a constructor parameter, so it stays null until assigned afterwards.
     */
    var id: String? = null
    var onelinetext: String? = null
    var isNew: Int = 0
    /**
     * Non-null with no initializer; this compiles only because the init block always assigns it.
     */
    var profileCustomerIntro: String
    var profileCustomerIntroVoiceFile: String
    /**
     * Unlike TopGridViewUserInfo, online state here is an Int, not a String.
     */
    var isOnline: Int = 0


    init {

        this.name = name
        this.onelinetext = onelinetext
        this.url = url
        this.isNew = isNew
        this.profileCustomerIntro = profileCustomerIntro
        this.profileCustomerIntroVoiceFile = profileCustomerIntroVoiceFile
        this.isOnline = isOnline
    }
}
